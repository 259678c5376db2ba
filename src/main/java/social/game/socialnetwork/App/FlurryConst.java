/*
 * Defines the string names of screens, user actions and extra keys, grouped by screen in the order
 * a user meets them: registration, game search, filters, games, profiles and chats. Values follow
 * two styles: underscore names led by a screen prefix such as "Registration_1_" or "GS_", and
 * short camel-case keys such as "canStartGame" or "ItemIndex". Every field is public static but
 * not final, so any code can reassign one at runtime and later readers get the new value.
 */
package social.game.socialnetwork.App;

public class FlurryConst {
    /**
     * Start screen: the screen name plus its two buttons.
     */
    public static String OPEN_START_SCREEN = "Screen_Registration_0";
    public static String CLICK_FB_LOGIN = "Registration_0_Login_With_Facebook";
    public static String CLICK_REGISTER = "Registration_0_Register";

    /**
     * Profile photo step: the screen name, the Next button and each photo action, including the
     * thumbnail editor.
     */
    public static String OPEN_PROFILE_ACTIVITY = "Screen_Registration_1";
    public static String CLICK_NEXT = "Registration_1_Next";
    public static String PHOTO_SELECTED = "Registration_1_Photo_Scelected_Success";
    public static String CLICK_TAKE_PHOTO = "Registration_1_Take_Photo";
    public static String CLICK_CHOOSE_FROM_GALLERY = "Registration_1_Choose_From_Gallery";
    public static String EDIT_THUMB = "Registration_1_Edit_Thumb";
    public static String DELETE_PHOTO = "Registration_1_Delete_Photo";

    /**
     * The value carries the "Screen_" prefix even though the field is named for a chosen
     * miniature.
     */
    public static String MINIATURE_CHOSEN = "Screen_Select_Thumb";

    /**
     * Second registration step; its gender and age edit names carry no screen prefix.
     */
    public static String OPEN_REGISTER_PROFILE_ACTIVITY = "Screen_Registration_2";
    public static String REG_COMPLETE = "Registration_2_Complete";
    public static String GENDER_EDITED = "GenderEdited";
    public static String AGE_EDITED = "AgeEdited";


    /**
     * Game search group, where every value but "swiped" starts with "GS_"; the single and multiple
     * card modes each have their own like action.
     */
    public static String GAME_SEARCH_TIME = "Screen_GS";
    public static String GS_CHANGE_VIEW = "GS_ChangeView";
    public static String GS_FANS = "GS_Funs";
    public static String GS_FILTER = "GS_Filter";
    public static String GS_SINGLE_LIKE = "GS_Single_Like";
    public static String SWIPED = "swiped";

    public static String GS_SINGLE_NEXT = "GS_Single_Next";

    public static String GS_MULTIPLE_LIKE = "GS_Multiple_Like";
    public static String GS_MULTIPLE_REFRESH = "GS_Multiple_Refresh";


    /**
     * Placeholder state names for game search, each paired with an action; the server connection
     * state below has no paired action.
     */
    public static String GS_NO_GEO = "GS_No_Geolocation_Placeholder_State";
    public static String GS_NO_GEO_BTN_CLICK = "GS_No_Geolocation_Placeholder_Enable_Geolocation";

    public static String GS_NO_INET = "GS_No_Internet_Connection_State";
    public static String GS_NO_INET_BTN_CLICK = "GS_No_Internet_Connection_Reconnection_Action";

    public static String GS_NO_SERVER_CONN_STATE = "GS_No_Server_Connection_State";


    /**
     * Fans screen; "canStartGame" is one of the camel-case keys rather than an action name.
     */
    public static String SCREEN_MY_FANS = "Screen_My_Fans";
    public static String START_GAME = "My_Fans_Start_Game";
    public static String CLEAR_FANS = "My_Fans_Clear_Funs";
    public static String MY_FANS_USER_CLICK = "My_Fans_User_Click";
    public static String MY_FAN_QUESTION_CLICK = "My_Fans_Questions";
    public static String MY_FAN_BACK = "My_Fans_Back";
    public static String CAN_START_GAME = "canStartGame";


    public static String SCREEN_EDIT_QUESTION = "Screen_Edit_Questions";
    public static String EDIT_QUESTION_ITEM = "Edit_Questions_Edit_Item";
    public static String ITEM_INDEX = "ItemIndex";


    /**
     * Filter group: the "Type" key, three context names ending in "_Filter", and the filter's
     * location, edit, apply and clear actions.
     */
    public static String SCREEN_FILTER = "Screen_Filter";
    public static String Type = "Type";
    public static String Game_Search_Filter = "Game_Search_Filter";
    public static String Search_Tab_Filter = "Search_Tab_Filter";
    public static String Users_Search_Filter = "Users_Search_Filter";
    public static String FILTER_FIND_LOCATION_BY_NAME = "Filter_Find_Location_by_Name";
    public static String FILTER_FIND_LOCATION_BY_GPS = "Filter_Find_Location_by_GPS";
    /**
     * Holds the same value as GENDER_EDITED, so the two fields yield identical strings and cannot
     * be told apart by value.
     */
    public static String FILTER_EDIT_GENDER = "GenderEdited";
    public static String FILTER_EDIT_DISTANCE = "DistanceEdited";
    public static String FILTER_EDIT_AGE = "AgeRangeEdited";
    public static String FILTER_APPLY = "Filter_Apply";
    public static String FILTER_CLEAR = "Filter_Clear";


    /**
     * A lone popup name, using the "Popup_" prefix instead of "Screen_".
     */
    public static String POPUP_START_GAME = "Popup_Game_Will_Start_As_Fan";


    public static String Screen_Game_Chat = "Screen_Game_Chat";
    public static String Game_Leave_Game = "Game_Leave_Game";
    public static String Game_User_Profiles = "Game_User_Profiles";


    /**
     * Answer question group; "QuestionOrder" is a camel-case key among the prefixed action names.
     */
    public static String Screen_Answer_Question = "Screen_Answer_Question";
    public static String QuestionOrder = "QuestionOrder";
    public static String Answer_Question_Make_Answer = "Answer_Question_Make_Answer";
    public static String Answer_Quesiton_Cancel = "Answer_Quesiton_Cancel";


    public static String Screen_After_Game = "Screen_After_Game";
    public static String After_Game_Accept_Chat = "After_Game_Accept_Chat";
    public static String After_Game_Cancel_Chat = "After_Game_Cancel_Chat";


    public static String Screen_Select_Favorite = "Screen_Select_Favorite";
    public static String Select_Favorite_Success = "Select_Favorite_Success";


    public static String Screen_Self_Profile = "Screen_Self_Profile";

    public static String Self_Profile_Likes = "Self_Profile_Likes";
    public static String Self_Profile_Gifts = "Self_Profile_Gifts";
    public static String Self_Profile_Notifications = "Self_Profile_Notifications";
    public static String Self_Profile_Settings = "Self_Profile_Settings";


    public static String Screen_Game_User_Profile = "Screen_Game_User_Profile";
    public static String Game_User_Profile_Like = "Game_User_Profile_Like";
    public static String Game_User_Profile_Send_Gift = "Game_User_Profile_Send_Gift";
    public static String Game_User_Profile_Report = "Game_User_Profile_Report";


    public static String Screen_User_Profile = "Screen_User_Profile";
    public static String User_Profile_Like = "User_Profile_Like";
    public static String User_Profile_Send_Gift = "User_Profile_Send_Gift";
    public static String User_Profile_SendMessage = "User_Profile_SendMessage";


    /**
     * Chat conversation group, followed by five camel-case counter names for gifts, effects,
     * smiles, and photos from the gallery or camera.
     */
    public static String Screen_Chat_Conversation = "Screen_Chat_Conversation";
    public static String ConversationStats = "ConversationStats ";
    public static String giftsSent = "giftsSent";
    public static String effectsSent = "effectsSent";
    public static String smilesSent = "smilesSent";
    public static String photosFromGallerySent = "photosFromGallerySent";
    public static String photosFromCameraSent = "photosFromCameraSent";


    /**
     * Search tab group; its filter click name differs from Search_Tab_Filter above only by the
     * "_Click" suffix.
     */
    public static String Screen_Search_Tab = "Screen_Search_Tab";
    public static String Search_Tab_Popular = "Search_Tab_Popular";
    public static String Search_Tab_Nearby = "Search_Tab_Nearby";
    public static String Search_Tab_Filter_Click = "Search_Tab_Filter_Click";
    public static String Search_Tab_Search = "Search_Tab_Search";


    /**
     * Conversations list screen and its single delete action.
     */
    public static String Screen_Conversations = "Screen_Conversations";
    public static String Conversations_Delete_Conversation = "Conversations_Delete_Conversation";

}
