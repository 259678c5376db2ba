/*
 * Tracks whether internet access is available and tells registered listeners when that flips. get
 * lazily creates one shared instance under the class lock. setInternetAvailiable acts only on a
 * change and posts the listener loop to App's connection handler. addListener instead calls the
 * new listener at once, on the caller's thread, with the current state.
 */
package social.game.socialnetwork.App.conrollers;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import social.game.socialnetwork.App.App;

public class InternetConnectionControl {
    private static final String TAG = "InternetConn";
    private boolean internetAvaliable = false;

    private static InternetConnectionControl instance;


    public static interface OnInternetConnectionListener{
        public void onInternetAppear();
        public void onInternetDisappear();
    }

    private List<OnInternetConnectionListener> listeners = new LinkedList<>();

    private InternetConnectionControl(){

    }

    public static synchronized InternetConnectionControl get(){
        if(instance == null) {
            instance = new InternetConnectionControl();
        }
        return instance;
    }

    
    public void setInternetAvailiable(boolean inetAval){
        // The flag starts false, so a first call with false notifies no one, and repeated equal
        // values are ignored.
        if(inetAval != internetAvaliable) {
            Log.d(TAG,"setInternetAvailiable : " + inetAval);
            internetAvaliable = inetAval;
            if(internetAvaliable){
                App.getConnHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for(OnInternetConnectionListener l : listeners){
                            l.onInternetAppear();
                        }
                    }
                });


            } else{
                App.getConnHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for(OnInternetConnectionListener l : listeners){
                            l.onInternetDisappear();
                        }
                    }
                });


            }

        }
    }

    public void addListener(OnInternetConnectionListener l){
        listeners.add(l);

        // A new listener hears the current state before any notification still waiting on the
        // handler.
        if(internetAvaliable){
            l.onInternetAppear();
        } else{
            l.onInternetDisappear();

        }
    }

    public void removeListener(OnInternetConnectionListener l){
        listeners.remove(l);
    }
}
