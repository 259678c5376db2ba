/*
 * Common contract for showing, hiding and querying the drawing tool panels.
 */
package social.game.socialnetwork.chat_game.image.painter.panels;

public interface IPanelControl {

    void appear();
    
    void disappear();
    
    boolean isOpened();
}
