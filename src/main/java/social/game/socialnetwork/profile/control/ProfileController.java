/*
 * Acts as the client for the "UserProfile" SignalR hub: it creates the hub proxy, subscribes to
 * the events the server pushes, and exposes request methods for the user's profile, filters,
 * gifts, notifications, questions, search and locations. Outgoing protobuf DTOs are serialized and
 * turned into strings with BaseController.getStringFromByte, then sent through invokeMethod with a
 * callback. Replies are turned back into bytes with getByteFromString and parsed with parseFrom.
 * Each reply takes one of three forms: a plain "I.OK" status, one encoded DTO or number as text,
 * or an operation id whose payload arrives later through ChunksHelper. Parsed results are stored
 * through model factory methods and reported to optional listeners. The hub proxy and the cached
 * current User are shared by all methods.
 */
package social.game.socialnetwork.profile.control;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.gson.JsonElement;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import microsoft.aspnet.signalr.client.Action;
import microsoft.aspnet.signalr.client.hubs.HubProxy;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.AppConstants;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.conrollers.BaseController;
import social.game.socialnetwork.App.conrollers.ConnectionController;
import social.game.socialnetwork.App.helpers.ChunksHelper;
import social.game.socialnetwork.App.helpers.TimeUtils;
import social.game.socialnetwork.App.http_helpers.FileSync;
import social.game.socialnetwork.model.effect.Effect;
import social.game.socialnetwork.model.notif.BaseNotif;
import social.game.socialnetwork.model.present.Gift;
import social.game.socialnetwork.model.present.UserGift;
import social.game.socialnetwork.model.settings.GameQuestion;
import social.game.socialnetwork.model.user.AccountUser;
import social.game.socialnetwork.model.user.Filter;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.proto_model.AllProtosList;
import social.game.socialnetwork.proto_model.AllProtosRefList;

/**
 * Keeps one hub proxy and the cached current user. Push handlers and request callbacks write their
 * results into model objects such as User, Filter, Gift and Effect, or into other controllers.
 */
public class ProfileController extends BaseController {

    /**
     * Each of these string constants is either a server hub method name passed to invokeMethod or
     * an event name passed to subscribe, so each must match the server-side name exactly.
     */
    private static final String GET_USER_FILTER = "GetUserFilter";
    private static final String ADD_UPDATE_USER_FILTER = "AddUpdateUserFilter";
    private static final String GET_GAME_QUESTIONS = "GetGameQuestions";
    private static final String GET_GIFTS = "GetGifts";
    private static final String STORE_GAME_QUESTIONS = "StoreGameQuestions";
    private static final String UPDATE_USER_METHOD = "UpdateUser";
    private static final String SET_ALL_VIEWED = "SetAllViewed";
    private static final String GET_NOTIFICATIONS = "GetNotifications";
    private static final String GET_EFFECTS = "GetEffects";
    private static final String REPORT_USER = "ReportUser";
    private static final String SEND_GIFT_TO_USER = "SendGiftToUser";
    private static final String GET_USER_BY_ID = "GetGameUserById";
    private static final String GET_LOCATION_BY_PHRASE = "GetLocationsByPhrase";
    private static final String GET_KARMA = "GetKarma";
    private static final String GET_COUNTERS = "GetCounters";
    private static final String GET_USER_GIFTS = "GetUserGifts";
    private static final String RESET_USER_FILTER = "ResetUserFilter";
    private static final String SET_PROFILE_VIEW = "SetProfileView";
    private static final String USER_PROFILE = "UserProfile";
    private static final String UPDATE_USER_LOCATION = "UpdateUserLocation";
    public static final String TAG = "ProfileController";
    private static final String LIKE_DISLIKE_USER = "LikeDislikeUser";
    private static final String SEARCH_USERS = "SearchUsers";
    /**
     * Event names: ON_USER_COUNTERS, ON_FILTER_CHANGED and ON_SEND_GIFT are subscribed in
     * createHubAndSubscribe, while the rest of the constants are method names passed to
     * invokeMethod.
     */
    private static final String ON_USER_COUNTERS = "OnUserCounters";
    private static final String ON_FILTER_CHANGED = "OnFiltersChanged";

    private static final String ACTIVITY_CHANGED = "AndroidActivityChanged";

    private static final String GIVE_MY_USER = "GiveMyUser";
    private static final String ON_SEND_GIFT = "OnSendGift";

    /**
     * Assigned only in createHubAndSubscribe, and every request method passes it to invokeMethod,
     * so that setup must run before any request is made.
     */
    private HubProxy userProfileHub;

    public ProfileController(Context appContext) {
        super(appContext);
    }

    public HubProxy getUserProfileHub() {
        return userProfileHub;
    }

    @Override
    protected void createHubAndSubscribe() {
        // The proxy is created on the shared ConnectionController connection, and chunk handling
        // is attached before the event subscriptions. ChunksHelper listeners registered by the
        // request methods below depend on those chunks arriving.
        userProfileHub = ConnectionController.get().getConnection().createHubProxy(USER_PROFILE);
        subscribeOnReceiveChunks(userProfileHub);

        // Marks the connection as welcomed and syncs the clock: the first argument is read as a
        // long server time and handed to TimeUtils. TimeUtils is later used for the created stamps
        // on reports and gifts.
        userProfileHub.subscribe("Welcome").addReceivedHandler(new Action<JsonElement[]>() {
            @Override
            public void run(JsonElement[] jsonElements) throws Exception {
                ConnectionController.get().setConnectionWelcome(true);
                long serverTime = jsonElements[0].getAsLong();

                TimeUtils.setServerTime(serverTime);
            }
        });


        // Handles a gift pushed from the server. The payload is one encoded UserGiftDto string.
        // Both the donator and the recipient are stored as Users before the UserGift is built from
        // the same DTO. After that, only the gift id is broadcast, as an ordered broadcast guarded
        // by the app's broadcast permission, so receivers must look the gift up by that id.
        userProfileHub.subscribe(ON_SEND_GIFT).addReceivedHandler(new Action<JsonElement[]>() {
            @Override
            public void run(JsonElement[] jsonElements) throws Exception {
                String response = jsonElements[0].getAsString();
                byte[] bytes = BaseController.getByteFromString(response);

                AllProtosRefList.UserGiftDto userGiftDto = AllProtosRefList.UserGiftDto.parseFrom(bytes);

                User.createUserFromGameUserDto(userGiftDto.getDonator());
                User.createUserFromGameUserDto(userGiftDto.getUser());

                UserGift userGift = UserGift.createFromUserGiftDto(userGiftDto);

                Intent intent = new Intent();
                intent.putExtra(AppConstants.USER_GIFT_ID, userGift.userGiftId);
                intent.setAction(AppConstants.BROADCAST_ACTION_ON_SEND_GIFT);

                appContext.sendOrderedBroadcast(intent, AppConstants.BROADCAST_PERMISSION);
            }
        });

        // The pushed counters DTO goes to the tab controller as a whole. Only its karma value is
        // also copied onto the current account user.
        userProfileHub.subscribe(ON_USER_COUNTERS).addReceivedHandler(new Action<JsonElement[]>() {
            @Override
            public void run(JsonElement[] jsonElements) throws Exception {
                String response = jsonElements[0].getAsString();
                byte[] bytes = BaseController.getByteFromString(response);

                AllProtosList.UserCounterDto userCounterDto = AllProtosList.UserCounterDto.parseFrom(bytes);

                CtrlReg.get().tabController.setUserCounterDto(userCounterDto);
                double karma = userCounterDto.getKarma();
                AccountUser.getThisAcUser().setKarma(karma);
            }
        });

        // The server sends only the number of the filter type that changed. That number is mapped
        // to the enum with valueOf, and the full filter is fetched again with getUserFilter. A
        // null listener is passed, so the refetch only updates the stored Filter.
        userProfileHub.subscribe(ON_FILTER_CHANGED).addReceivedHandler(new Action<JsonElement[]>() {
            @Override
            public void run(JsonElement[] jsonElements) throws Exception {
                Integer filterTypeNumber = jsonElements[0].getAsInt();

                AllProtosRefList.UserFilterType userFilterType = AllProtosRefList.UserFilterType
                        .valueOf(filterTypeNumber);

                getUserFilter(userFilterType, null);
            }
        });



    }

    /**
     * Cached current user, filled lazily by getThisUser or set directly by setThisUser and
     * retrieveMyUser. reportUser, getUserGifts and sendGift read this field directly instead of
     * calling getThisUser.
     */
    private User thisUser;


    /**
     * Tells the server which screen is active, sending the device id from App.getDeviceId_2
     * followed by the activity name. Both callbacks only write to the log, so a failure has no
     * other effect.
     */
    public void sendActivityChanged(String ActivityName) {

        invokeMethod(userProfileHub, ACTIVITY_CHANGED, new OnFinishedListener() {
            @Override
            public void onFinished(String str) {
                Log.d("YYU", "onFinished CONN");

            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {
                Log.d("YYU", "onExceptionRasied CONN");

            }
        } , App.getDeviceId_2() , ActivityName);
    }



    /**
     * Returns the cached user. On first use it loads the user whose id is stored in the
     * AccountUser. If no stored User has that id, it creates one holding only that id, saves it,
     * and logs a stack trace, so it never returns null after the first call.
     */
    public User getThisUser() {

        if (thisUser == null) {
            AccountUser accUser = AccountUser.getCreateAccountUser();

            thisUser = User.selectById(accUser.thisUserId);
            if (thisUser == null) {
                App.printStackTrace("!!!!!!!!!!!!!! NEW USER CREATED in ProfileController, while call to getThisUser() !!!!!!!!!!!!!!!!!!!!!!!!");
                thisUser = new User();
                thisUser.userId = accUser.thisUserId;
                thisUser.saveSafe();
            }
        }

        return thisUser;
    }

    /**
     * Replaces the cached user. For a non-null user it also stores the user's id in the
     * AccountUser and sends the id, age and gender to Flurry. Passing null clears only the cache.
     */
    public void setThisUser(User user) {
        thisUser = user;

        if (user != null) {
            AccountUser.getCreateAccountUser().setThisUserId(user.userId);
            FlurryAgent.setUserId(user.userId);
            FlurryAgent.setAge(user.getAge());
            // Flurry gets 0 for FEMALE and 1 for every other value. For example, MALE or any other
            // gender becomes 1.
            FlurryAgent.setGender(user.gender == User.Gender.FEMALE ? (byte)0 : (byte) 1);
        }
    }

    /**
     * Uploads the file at path through FileSync and returns FileSync's int result right away. The
     * user is captured at call time. On success, the returned URL becomes its avatarPhotoUrl and
     * is saved. The listener, which may be null, gets an empty string in both the success and the
     * failure case, and the failure reason is dropped.
     */
    public int setAvatarPicture(String path, final OnCompletionListener listener) {

        final User thisUser = getThisUser();
        return FileSync.uploadFile(new File(path), new FileSync.OnFileUploadListener() {
            @Override
            public void onSuccess(String fileUrl) {

                thisUser.avatarPhotoUrl = fileUrl;
                thisUser.saveSafe();
                if (listener != null)
                    listener.onComplete("");
            }

            @Override
            public void onFailure(String reason) {
                if (listener != null)
                    listener.onError("");
            }
        });
    }

    /**
     * Updates the cached user's name, surname, age and gender with one save. It is local only:
     * nothing is sent to the server here.
     */
    public void saveAllLocally(User.Gender gender, String name, String surname, int age) {
        User thisUser = getThisUser();
        thisUser.firstName = name;
        thisUser.secondName = surname;
        thisUser.setAge(age);
        thisUser.gender = gender;
        thisUser.saveSafe();
    }

    /**
     * Works the same way as setAvatarPicture, except that the uploaded URL is stored in
     * profilePhotoUrl.
     */
    public int setProfilePicture(String path, final OnCompletionListener listener) {
        final User thisUser = getThisUser();
        return FileSync.uploadFile(new File(path), new FileSync.OnFileUploadListener() {
            @Override
            public void onSuccess(String fileUrl) {
                thisUser.profilePhotoUrl = fileUrl;
                thisUser.saveSafe();
                if (listener != null)
                    listener.onComplete("");
            }

            @Override
            public void onFailure(String reason) {
                if (listener != null)
                    listener.onError("");
            }
        });
    }

    /**
     * Local-only setters: each one changes the cached user and saves it, with no server call.
     */
    public void setNames(String name, String secondName) {
        User thisUser = getThisUser();
        thisUser.firstName = name;
        thisUser.secondName = secondName;
        thisUser.saveSafe();
    }

    public void setAge(int age) {
        User thisUser = getThisUser();
        thisUser.setAge(age);

        thisUser.saveSafe();
    }


    public void setGender(User.Gender gender) {
        User thisUser = getThisUser();
        thisUser.gender = gender;
        thisUser.saveSafe();
    }

    /**
     * Builds the registration DTO from separate fields with the static User.createUserRegisterDto,
     * then shares the send and reply handling in updateUserPrivate.
     */
    public int updateUser(int age, User.Gender gender, String firstName, String secondName,
                          String avatarPhotoUrl, String profilePhotoUrl, String fbToken, String fbUserId,
                          final OnCompletionListener listener) {
        Log.d(TAG, "updateUser started");
        AllProtosRefList.UserRegisterDto userDto = User.createUserRegisterDto(age, gender, firstName, secondName,
                avatarPhotoUrl, profilePhotoUrl, fbToken, fbUserId);


        return updateUserPrivate(userDto, listener);
    }

    /**
     * Same as the field-based overload, except the DTO comes from an existing User plus the
     * Facebook token and user id.
     */
    public int updateUser(User user, String fbToken, String fbUserId,
                          final OnCompletionListener listener) {

        Log.d(TAG, "updateUser started");
        AllProtosRefList.UserRegisterDto userDto = user.createUserRegisterDto(fbToken, fbUserId);

        return updateUserPrivate(userDto, listener);
    }

    /**
     * Sends the encoded UserRegisterDto to UpdateUser and returns invokeMethod's int. The reply is
     * decoded and parsed as a UserResultDto. The listener gets onComplete only when its result
     * equals "I.OK", ignoring case, so "i.ok" also counts. A null reply, a parse failure, any
     * other result text, or an exception all lead to onError. The local User is not changed here.
     */
    private int updateUserPrivate(AllProtosRefList.UserRegisterDto userDto, final OnCompletionListener l) {
        byte[] userBytes = userDto.toByteArray();
        String str = BaseController.getStringFromByte(userBytes);
        final OnCompletionListener listener = l;

        // The callback parameter str hides the outer encoded request string. Inside onFinished,
        // str is the server's reply.
        return invokeMethod(userProfileHub, UPDATE_USER_METHOD, new OnFinishedListener() {
            @Override
            public void onFinished(String str) {
                if (str == null) {
                    if (listener != null)
                        listener.onError("");
                } else {
                    Log.d(TAG, "str :  " + str);
                    try {
                        AllProtosRefList.UserResultDto regResult = AllProtosRefList.UserResultDto.parseFrom(BaseController.getByteFromString(str));

                        if (listener != null) {
                            if (regResult.getResult().equalsIgnoreCase("I.OK"))
                                listener.onComplete("");
                            else
                                listener.onError("");
                        }
                    } catch (InvalidProtocolBufferException e) {
                        if (listener != null)
                            listener.onError("");
                    }
                }
            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {
                if (listener != null)
                    listener.onError("");
            }
        }, str);
    }


    /**
     * Callback for getCounters: gets the parsed counters DTO, or onError when the reply is missing
     * or can't be parsed.
     */
    public interface OnGetCounters {
        void onGetCounters(AllProtosList.UserCounterDto genueUser);

        void onError();
    }


    /**
     * Fetches the counter DTO directly, without ChunksHelper. The listener is called with no null
     * check, so callers must pass one. Unlike the OnUserCounters push, this path does not update
     * the tab controller or the karma.
     */
    public void getCounters(final OnGetCounters listener) {
        Log.d(TAG, "getCounters started");
        invokeMethod(userProfileHub, GET_COUNTERS, new OnFinishedListener() {
            @Override
            public void onFinished(String str) {
                if (str == null) {
                    listener.onError();
                } else {
                    AllProtosList.UserCounterDto gameUser;
                    try {
                        gameUser = AllProtosList.UserCounterDto.parseFrom(BaseController.getByteFromString(str));
                        listener.onGetCounters(gameUser);
                    } catch (InvalidProtocolBufferException e) {
                        listener.onError();
                    }

                }
            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {
                listener.onError();
            }
        });
    }


    /**
     * Asks the server to reset the filter of the given type, sent as its enum number. Only a reply
     * of "I.OK", ignoring case, counts as success. The locally stored Filter is not changed here.
     */
    public int resetUserFilter(AllProtosRefList.UserFilterType type, final OnCompletionListener listener) {
        Log.d(TAG, "resetUserFilter started");

        return invokeMethod(userProfileHub, RESET_USER_FILTER, new OnFinishedListener() {
            @Override
            public void onFinished(String str) {
                if (str != null && str.equalsIgnoreCase("I.OK")) {
                    if (listener != null)
                        listener.onComplete("");
                } else {
                    if (listener != null)
                        listener.onError("");
                }
            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {
                if (listener != null)
                    listener.onError("");
            }
        }, type.getNumber());

    }


    /**
     * Fetches the filter of one type and stores it through Filter.createFromUserFilterDto before
     * notifying the listener. The listener may be null, as it is when called from the
     * OnFiltersChanged handler.
     */
    public int getUserFilter(AllProtosRefList.UserFilterType type, final OnCompletionListener listener) {
        Log.d(TAG, "getUserFilter started");

        return invokeMethod(userProfileHub, GET_USER_FILTER, new OnFinishedListener() {
            @Override
            public void onFinished(String str) {
                if (str == null) {
                    if (listener != null)
                        listener.onError("");
                } else {
                    AllProtosRefList.UserFilterDto filterDto;

                    try {
                        filterDto = AllProtosRefList.UserFilterDto.parseFrom(BaseController.getByteFromString(str));
                        Filter.createFromUserFilterDto(filterDto);

                        if (listener != null)
                            listener.onComplete("");
                    } catch (InvalidProtocolBufferException e) {
                        if (listener != null)
                            listener.onError("");
                    }

                }
            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {
                if (listener != null)
                    listener.onError("");
            }
        }, type.getNumber());

    }


    /**
     * Sends the filter serialized as a UserFilterDto. The server's reply is checked against
     * "I.OK", ignoring case. As in updateUserPrivate, the callback's str is the reply and not the
     * encoded request.
     */
    public int addUpdateUserFilter(Filter filter, final OnCompletionListener listener) {
        Log.d(TAG, "addUpdateUserFilter started");
        AllProtosRefList.UserFilterDto dto = filter.createUserFilterDto();
        byte[] userBytes = dto.toByteArray();
        String str = BaseController.getStringFromByte(userBytes);

        return invokeMethod(userProfileHub, ADD_UPDATE_USER_FILTER, new OnFinishedListener() {
            @Override
            public void onFinished(String str) {
                if (str != null && str.equalsIgnoreCase("I.OK")) {
                    if (listener != null)
                        listener.onComplete("");
                } else {
                    if (listener != null)
                        listener.onError("");

                }
            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {
                if (listener != null)
                    listener.onError("");
            }
        }, str);

    }

    /**
     * Callback for getNotifications: gets the list already sorted by BaseNotif.notifComparator, or
     * onError.
     */
    public interface OnNotificationListener {
        public void onReceived(List<BaseNotif> notifications);

        public void onError();

    }

    /**
     * The reply is the karma as decimal text, read with Double.parseDouble. For example, "12.5" is
     * stored as 12.5 on the account user, and "abc" goes to onError with nothing stored. A null
     * reply is checked first, because parseDouble would throw on null.
     */
    public void getKarma(final OnCompletionListener listener) {
        invokeMethod(userProfileHub, GET_KARMA, new OnFinishedListener() {
            @Override
            public void onFinished(String str) {
                double karma;
                if (str == null) {
                    if (listener != null)
                        listener.onError("");
                    return;
                }
                try {
                    karma = Double.parseDouble(str);
                } catch (NumberFormatException e) {
                    if (listener != null)
                        listener.onError("");
                    return;
                }

                Log.d("KARMA", "GET_KARMA " + "karma = " + karma);

                AccountUser.getCreateAccountUser().setKarma(karma);

                if (listener != null)
                    listener.onComplete("");
            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {
                if (listener != null)
                    listener.onError("");
            }
        });
    }


    /**
     * Sends the coordinates with the app language code and expects a GeoNameDto back. Its country
     * and city are copied onto the cached user and saved. A null or empty reply, a parse failure,
     * or an exception gives onError and leaves the user unchanged.
     */
    public void updateUserLocation(double lat, double lon, final OnCompletionListener listener) {
        Log.d(TAG, "updateUserLocation started");
        AllProtosList.LocationDto.Builder builder = AllProtosList.LocationDto.newBuilder();

        builder.setLanguageCode(App.getLangCode());
        builder.setLatitude(lat);
        builder.setLongitude(lon);


        byte[] userBytes = builder.build().toByteArray();
        String str = BaseController.getStringFromByte(userBytes);

        invokeMethod(userProfileHub, UPDATE_USER_LOCATION, new OnFinishedListener() {
            @Override
            public void onFinished(String str) {
                if (str == null || str.equalsIgnoreCase("")) {
                    if (listener != null)
                        listener.onError("");
                } else {
                    try {
                        AllProtosList.GeoNameDto regResult = AllProtosList.GeoNameDto
                                .parseFrom(BaseController.getByteFromString(str));
                        User thisUser = getThisUser();
                        thisUser.country = regResult.getCountry();
                        thisUser.city = regResult.getCity();
                        thisUser.saveSafe();

                        if (listener != null)
                            listener.onComplete("");
                    } catch (InvalidProtocolBufferException e) {
                        if (listener != null)
                            listener.onError("");
                    }
                }
            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {
                if (listener != null)
                    listener.onError("");
            }
        }, str);

    }

    /**
     * Uses the two-step pattern: the direct reply is only an operation id, and the real payload is
     * delivered later by ChunksHelper under that id. fromTime, toTime and count are passed through
     * unchanged, followed by the language code.
     */
    public void getNotifications(int fromTime,
                                 int toTime,
                                 int count,
                                 final OnNotificationListener listener) {

        invokeMethod(userProfileHub, GET_NOTIFICATIONS, new OnFinishedListener() {
            @Override
            public void onFinished(String operationId) {
                // A null or empty operation id means there is nothing to wait for, so the method
                // fails right away instead of registering a chunk listener.
                if (operationId == null || operationId.length() == 0) {
                    Log.d(TAG, "listener.onError");
                    if (listener != null)
                        listener.onError();
                    return;
                }

                // The listener is keyed by the operation id from the reply and fires once the full
                // payload has been put together. A null byte array is treated as failure.
                ChunksHelper.getInstance().addListener(operationId, new ChunksHelper.OnFullChunkReceived() {
                    @Override
                    public void onReceived(byte[] bytes) {
                        if (bytes == null) {
                            if (listener != null)
                                listener.onError();
                            return;
                        }

                        try {
                            List<BaseNotif> notifications;
                            // Each UserNotificationDto becomes a BaseNotif through its factory.
                            // The list is sorted before delivery, so callers get it in
                            // notifComparator order whatever order the server used.
                            AllProtosRefList.List_UserNotificationDto l = AllProtosRefList.List_UserNotificationDto.parseFrom(bytes);

                            notifications = new ArrayList<BaseNotif>(l.getItemsCount());

                            for (AllProtosRefList.UserNotificationDto d : l.getItemsList()) {
                                BaseNotif notif = BaseNotif.createFromUserNotificationDto(d);
                                notifications.add(notif);
                            }

                            Collections.sort(notifications, BaseNotif.notifComparator);

                            if (listener != null)
                                listener.onReceived(notifications);

                        } catch (InvalidProtocolBufferException e) {
                            if (listener != null)
                                listener.onError();

                        }
                    }
                });
            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {
                if (listener != null)
                    listener.onError();
            }
        }, fromTime, toTime, count, App.getLangCode());

    }

    /**
     * Picks an effect type from the screen density and fetches the matching effects through
     * ChunksHelper. Each effect is stored with Effect.createFromEffectDto, and the listener gets
     * only an empty string, so callers read the effects from the store.
     */
    public void getEffects(final OnCompletionListener listener) {
        float dpi = App.getContext().getResources().getDisplayMetrics().density;
        AllProtosRefList.EffectType et;

        // The density is checked against upper bounds in order. For example, 1.0 gives A1, 1.5
        // gives A2, 2.75 gives A3, and 3.5 gives A4.
        if (dpi <= 1)
            et = AllProtosRefList.EffectType.A1;
        else if (dpi <= 2)
            et = AllProtosRefList.EffectType.A2;
        else if (dpi <= 3)
            et = AllProtosRefList.EffectType.A3;
        else
            et = AllProtosRefList.EffectType.A4;

        invokeMethod(userProfileHub, GET_EFFECTS, new OnFinishedListener() {
            @Override
            public void onFinished(String operationId) {
                if (operationId == null || operationId.length() == 0) {
                    Log.d(TAG, "listener.onError");
                    if (listener != null)
                        listener.onError("");
                    return;
                }

                ChunksHelper.getInstance().addListener(operationId, new ChunksHelper.OnFullChunkReceived() {
                    @Override
                    public void onReceived(byte[] bytes) {
                        if (bytes == null) {
                            if (listener != null)
                                listener.onError("");
                            return;
                        }

                        try {

                            AllProtosRefList.List_EffectDto l = AllProtosRefList.List_EffectDto.parseFrom(bytes);

                            Log.d("Effect", "Size : " + l.getItemsCount());

                            for (AllProtosRefList.EffectDto d : l.getItemsList()) {
                                Effect.createFromEffectDto(d);
                            }

                            if (listener != null)
                                listener.onComplete("");

                        } catch (InvalidProtocolBufferException e) {
                            if (listener != null)
                                listener.onError("");

                        }
                    }
                });
            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {
                if (listener != null)
                    listener.onError("");
            }
        }, et.getNumber());
    }

    /**
     * Fetches one user by id in the app language and stores it with
     * User.createUserFromGameUserDto. On success the listener gets the requested id back, not an
     * empty string, so a shared listener can tell which user arrived.
     */
    public void getUserById(final String userId, final OnCompletionListener listener) {
        Log.d(TAG, "getUserById started");
        invokeMethod(userProfileHub, GET_USER_BY_ID, new OnFinishedListener() {
            @Override
            public void onFinished(String str) {
                if (str == null) {
                    if (listener != null)
                        listener.onError("");
                } else {
                    Log.d(TAG, "str :  " + str);
                    try {

                        AllProtosRefList.GameUserDto gameUser = AllProtosRefList.GameUserDto.parseFrom(BaseController.getByteFromString(str));

                        User.createUserFromGameUserDto(gameUser);

                        if (listener != null) {
                            listener.onComplete(userId);
                        }
                    } catch (InvalidProtocolBufferException e) {
                        App.printException(e);
                        if (listener != null)
                            listener.onError("");
                    }


                }


            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {
                // A ServerExecutionException is reported as "not found" with the id in the
                // message. Any other exception passes its own message to onError.
                if (ex instanceof ServerExecutionException) {
                    Log.e(TAG, " !!! User with id : " +userId +  " not found!");
                    if (listener != null)
                        listener.onError("User with id : " +userId +  " not found!");
                } else if (listener != null) {
                    listener.onError(ex.getMessage());
                }
            }
        }, userId, App.getLangCode());
    }

    /**
     * Callback for likeDislikeUser: gets the like count and dislike flag from the server result.
     */
    public interface OnLikeDislike {
        public void onSuccess(int count, boolean isDislike);
        public void onError();
    }

    /**
     * Sends only the target user id. The server's UserProfileLikeResultDto gives the new like
     * count and whether the result is a dislike. The listener is called with no null check, so
     * callers must pass one.
     */
    public void likeDislikeUser(final String userId, final OnLikeDislike listener) {
        Log.d(TAG, "likeDislikeUser started");
        invokeMethod(userProfileHub, LIKE_DISLIKE_USER, new OnFinishedListener() {
            @Override
            public void onFinished(String str) {
                if (str == null)
                    listener.onError();
                else {
                    try {
                        AllProtosList.UserProfileLikeResultDto gameUser = AllProtosList.UserProfileLikeResultDto.parseFrom(BaseController.getByteFromString(str));
                        listener.onSuccess(gameUser.getCountLikes(), gameUser.getIsDislike());
                    } catch (InvalidProtocolBufferException e) {
                        listener.onError();
                    }
                }
            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {
                listener.onError();
            }
        }, userId);


    }


    /**
     * Builds a UserReportDto stamped with the current TimeUtils time, the reported user, the
     * reporter and the reason. The reporter id is read from the thisUser field directly, so that
     * field must already be filled by getThisUser, setThisUser or retrieveMyUser. Only a reply of
     * "I.OK", ignoring case, succeeds, and an exception passes its message to onError.
     */
    public int reportUser(String userId, AllProtosRefList.UserReportReasonType type, final OnCompletionListener listener) {
        AllProtosRefList.UserReportDto.Builder builder = AllProtosRefList.UserReportDto.newBuilder();

        builder.setCreated(TimeUtils.getCurrentTime());
        builder.setUserId(userId);
        builder.setWhoUserId(thisUser.userId);
        builder.setUserReportReasonType(type);
            // The game id is added only when the chat controller holds a conversation and that
            // conversation has a non-null id. Otherwise the field stays unset in the DTO.
            if (CtrlReg.get().chatGameController.getConversation() != null
                    && CtrlReg.get().chatGameController.getConversation().conversationId != null)
            builder.setGameId(CtrlReg.get().chatGameController.getConversation().conversationId);

        byte[] userBytes = builder.build().toByteArray();
        String str = BaseController.getStringFromByte(userBytes);

        Log.d("KARMA", "REPORT_USER " + builder.getGameId());

        return invokeMethod(userProfileHub, REPORT_USER, new OnFinishedListener() {
            @Override
            public void onFinished(String str) {
                if (str == null || !str.equalsIgnoreCase("I.OK")) {
                    if (listener != null)
                        listener.onError("");
                } else {
                    if (listener != null) {
                        listener.onComplete("");
                    }
                }
            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {
                if (listener != null)
                    listener.onError(ex.getMessage());
            }
        }, str);
    }

    /**
     * Shortcuts for setAllViewed that set exactly one of the three flags. setGiftsViewed sets only
     * the gifts flag, and setLikesViewed sets only the likes flag.
     */
    public void setGiftsViewed() {
        setAllViewed(false, true, false);
    }

    public void setLikesViewed() {
        setAllViewed(true, false, false);
    }

    /**
     * Sends the three flags in the order likes, gifts, profile view. Both callbacks are empty, so
     * the outcome is never reported and a failure is silently ignored.
     */
    public void setAllViewed(boolean isLikes, boolean isGifts, boolean isProfileView) {


        invokeMethod(userProfileHub, SET_ALL_VIEWED, new OnFinishedListener() {
            @Override
            public void onFinished(String str) {

            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {

            }
        }, isLikes, isGifts, isProfileView);
    }

    /**
     * Callback for getGameQuestions: gets the converted questions, or onError.
     */
    public interface OnQuestionReceiveListener {
        public void questionReceived(List<GameQuestion> list);

        public void onError();
    }

    /**
     * Fetches questions for the app language through the operation-id and chunk pattern. Each DTO
     * is converted with createQuestionFromGameQuestion(d, false). The list is handed to the
     * listener and not stored here. The method returns invokeMethod's int.
     */
    public int getGameQuestions(final OnQuestionReceiveListener listener) {
        return invokeMethod(userProfileHub, GET_GAME_QUESTIONS, new OnFinishedListener() {
            @Override
            public void onFinished(String operationId) {
                if (operationId == null || operationId.length() == 0) {
                    Log.d(TAG, "listener.onError");
                    if (listener != null)
                        listener.onError();
                    return;
                }

                ChunksHelper.getInstance().addListener(operationId, new ChunksHelper.OnFullChunkReceived() {
                    @Override
                    public void onReceived(byte[] bytes) {
                        if (bytes == null) {
                            if (listener != null)
                                listener.onError();
                            return;
                        }
                        try {

                            AllProtosRefList.List_GameQuestionDto l = AllProtosRefList.List_GameQuestionDto.parseFrom(bytes);
                            Log.d(TAG, "GET_GAME_QUESTIONS getItemsCount() : " + l.getItemsCount());

                            List<GameQuestion> questions = new ArrayList<GameQuestion>(l.getItemsCount());
                            for (AllProtosRefList.GameQuestionDto d : l.getItemsList()) {
                                GameQuestion question = GameQuestion.createQuestionFromGameQuestion(d, false);
                                questions.add(question);
                            }

                            if (listener != null)
                                listener.questionReceived(questions);

                        } catch (InvalidProtocolBufferException e) {
                            App.printException(e);
                            if (listener != null)
                                listener.onError();
                        }
                    }
                });
            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {
                if (listener != null)
                    listener.onError();
            }
        }, App.getLangCode());
    }


    /**
     * Callback for searchUsers: the search term is handed back with the results, so a caller can
     * tell which query a reply answers.
     */
    public interface OnSearchListener {
        public void onComplete(String term, List<User> users);

        public void onError(String message);
    }

    /**
     * Searches with the term and the stored Common filter, which is sent as an encoded
     * UserFilterDto. The arguments follow the order term, 0, 30, filter, language. The results
     * arrive through ChunksHelper and are built with the two-argument createUserFromGameUserDto(d,
     * false). The method returns invokeMethod's int.
     */
    public int searchUsers(final String term, final OnSearchListener listener) {
        int taskId = 0;
        // The filter is read from local storage, so a search uses whatever Common filter
        // getUserFilter or the caller last stored.
        Filter f = Filter.selectByFilterType(AllProtosRefList.UserFilterType.Common);

        byte[] questionBytes = f.createUserFilterDto().toByteArray();
        String str = BaseController.getStringFromByte(questionBytes);

        taskId = invokeMethod(userProfileHub, SEARCH_USERS, new OnFinishedListener() {
            @Override
            public void onFinished(String operationId) {


                if (operationId == null || operationId.length() == 0) {
                    Log.d(TAG, "listener.onError");
                    if (listener != null)
                        listener.onError("");
                    return;
                }
                ChunksHelper.getInstance().addListener(operationId, new ChunksHelper.OnFullChunkReceived() {
                    @Override
                    public void onReceived(byte[] bytes) {

                        if (bytes == null) {
                            if (listener != null)
                                listener.onError("");
                            return;
                        }
                        try {

                            AllProtosRefList.List_GameUserDto l = AllProtosRefList.List_GameUserDto.parseFrom(bytes);

                            List<User> users = new ArrayList<User>();
                            for (AllProtosRefList.GameUserDto d : l.getItemsList()) {
                                users.add(User.createUserFromGameUserDto(d, false));
                            }

                            if (listener != null)
                                listener.onComplete(term, users);

                        } catch (InvalidProtocolBufferException e) {
                            if (listener != null)
                                listener.onError("");

                        }
                    }
                });
            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {
                if (listener != null)
                    listener.onError("");
            }
        }, term, 0, 30, str, App.getLangCode());

        return taskId;
    }


    /**
     * Fetches the current user's gifts through the chunk pattern and stores each one with
     * UserGift.createFromUserGiftDto. The listener gets only an empty string.
     */
    public void getUserGifts(final OnCompletionListener listener) {
        // The arguments are 0, the current TimeUtils time, 10000, the user id from the thisUser
        // field, and the language code. The field must therefore already be set when this runs.
        invokeMethod(userProfileHub, GET_USER_GIFTS, new OnFinishedListener() {
            @Override
            public void onFinished(String operationId) {
                if (operationId == null || operationId.length() == 0) {
                    Log.d(TAG, "listener.onError");
                    if (listener != null)
                        listener.onError("");

                    return;
                }

                ChunksHelper.getInstance().addListener(operationId, new ChunksHelper.OnFullChunkReceived() {
                    @Override
                    public void onReceived(byte[] bytes) {
                        if (bytes == null) {
                            if (listener != null)
                                listener.onError("");

                            return;
                        }
                        try {

                            AllProtosRefList.List_UserGiftDto l = AllProtosRefList.List_UserGiftDto.parseFrom(bytes);
                            Log.d(TAG, "GET_GAME_QUESTIONS getItemsCount() : " + l.getItemsCount());


                            for (AllProtosRefList.UserGiftDto d : l.getItemsList()) {
                                UserGift.createFromUserGiftDto(d);
                            }

                            if (listener != null) {
                                listener.onComplete("");
                            }
                        } catch (InvalidProtocolBufferException e) {
                            App.printException(e);
                            if (listener != null)
                                listener.onError("");

                        }
                    }
                });
            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {
                if (listener != null)
                    listener.onError("");
            }
        }, 0, TimeUtils.getCurrentTime(), 10000, thisUser.userId, App.getLangCode());
    }

    /**
     * Uses OnBackFinishedListener. onBackOperation waits for the chunked gift list on the
     * background side and returns the latch's result, and onFinished then reports completion. The
     * listener is called with no null check, so callers must pass one.
     */
    public void getGifts(final OnCompletionListener listener) {

        invokeMethod(userProfileHub, GET_GIFTS, new OnBackFinishedListener() {
            @Override
            public boolean onBackOperation(String operationId) {
                // A missing operation id returns false right away, without waiting on the latch.
                if (operationId == null || operationId.length() == 0) {
                    Log.d(TAG, "listener.onError");
                    return false;
                }
                // The latch connects the chunk callback to this waiting method. Every branch of
                // onReceived counts it down exactly once, so the await below always gets a signal
                // when chunks arrive.
                ResultLatch giftGetterLatch = new ResultLatch();

                ChunksHelper.getInstance().addListener(operationId, new ChunksHelper.OnFullChunkReceived() {
                    @Override
                    public void onReceived(byte[] bytes) {
                        // The latch is counted down with false for null bytes, a parse failure, or
                        // an empty gift list. Gifts are stored and the no-argument countDown is
                        // used only when there is at least one item.
                        if (bytes == null) {
                            giftGetterLatch.countDown(false);
                            return;
                        }

                        try {
                            AllProtosList.List_GiftDto l = AllProtosList.List_GiftDto.parseFrom(bytes);
                            if (l.getItemsCount() == 0)
                                giftGetterLatch.countDown(false);
                            else {
                                Log.d("GIFT", "GIFT " + "size : " + l.getItemsCount());

                                for (AllProtosList.GiftDto d : l.getItemsList()) {

                                    Gift.create(d);
                                }
                                giftGetterLatch.countDown();
                            }

                        } catch (InvalidProtocolBufferException e) {
                            giftGetterLatch.countDown(false);
                        }
                    }
                });
                // Block the background operation until all gift chunks have been handled
                giftGetterLatch.await();
                // Returns the value recorded by the countDown call that released the latch, giving
                // the boolean result of the background operation.
                return giftGetterLatch.get();
            }

            @Override
            public void onFinished(String operationId) {
                // onFinished reports onComplete with no check of the operation id or latch result.
                // Gifts have already been stored by Gift.create inside onBackOperation.
                listener.onComplete("");
            }


            @Override
            public void onExceptionRasied(ExecutionException ex) {
                listener.onError("");
            }
        });
    }


    /**
     * Builds a UserGiftDto stamped with the current TimeUtils time, the recipient, the donator id
     * from the thisUser field, the gift id and the text, and sends it with the language code. Only
     * a reply of "I.OK", ignoring case, succeeds. The method returns invokeMethod's int.
     */
    public int sendGift(String toUserId, String giftId, String presentText, final OnCompletionListener listener) {
        int taskId = 0;

        AllProtosRefList.UserGiftDto.Builder builder = AllProtosRefList.UserGiftDto.newBuilder();

        builder.setCreated(TimeUtils.getCurrentTime());
        builder.setUserId(toUserId);
        builder.setDonatorId(thisUser.userId);
        builder.setGiftId(giftId);
        builder.setText(presentText);


        byte[] questionBytes = builder.build().toByteArray();
        String str = BaseController.getStringFromByte(questionBytes);

        taskId = invokeMethod(userProfileHub, SEND_GIFT_TO_USER, new OnFinishedListener() {
            @Override
            public void onFinished(String str) {

                if (str != null && str.equalsIgnoreCase("I.OK")) {
                    if (listener != null)
                        listener.onComplete("");
                } else {
                    if (listener != null)
                        listener.onError("");
                }
            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {
                if (listener != null)
                    listener.onError("");
            }
        }, str, App.getLangCode());

        return taskId;
    }

    /**
     * Callback for setProfileView: gets the profile view count returned by the server.
     */
    public interface OnProfileViewCallback {
        public void onSuccess(int count);

        public void onError();
    }

    /**
     * Records a view of the given user. The reply is the count as integer text. For example, "7"
     * calls onSuccess(7), while a null or empty reply, "7.5", or "x" goes to onError.
     */
    public void setProfileView(final String userId, final OnProfileViewCallback listener) {
        invokeMethod(userProfileHub, SET_PROFILE_VIEW, new OnFinishedListener() {
            @Override
            public void onFinished(String countString) {
                if (countString == null || countString.length() <= 0) {
                    if (listener != null) {
                        listener.onError();
                    }
                    return;
                }

                try {
                    int profileViewCounter = Integer.parseInt(countString);
                    if (listener != null) {
                        listener.onSuccess(profileViewCounter);
                    }

                } catch (NumberFormatException nex) {
                    if (listener != null) {
                        listener.onError();
                    }
                }


            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {
                if (listener != null) {
                    listener.onError();
                }
            }
        }, userId);
    }


    /**
     * Collects all of this user's questions with GameQuestion.getAllForThisUser and sends them as
     * one encoded List_GameQuestionDto. When there are no questions, an empty list is still sent.
     * Success requires the reply "I.OK", ignoring case.
     */
    public void storeGameQuestions(final OnCompletionListener listener) {
        AllProtosRefList.List_GameQuestionDto.Builder builder = AllProtosRefList.List_GameQuestionDto.newBuilder();

        List<GameQuestion> sendQuestions = GameQuestion.getAllForThisUser();

        for (GameQuestion q : sendQuestions) {
            builder.addItems(GameQuestion.createGameQuestionDto(q));
        }

        byte[] questionBytes = builder.build().toByteArray();
        String encodedQuestionBytes = BaseController.getStringFromByte(questionBytes);

        invokeMethod(userProfileHub, STORE_GAME_QUESTIONS, new OnFinishedListener() {
            @Override
            public void onFinished(String str) {
                if (str != null && str.equalsIgnoreCase("I.OK")) {
                    if (listener != null)
                        listener.onComplete("");

                } else {
                    if (listener != null)
                        listener.onError("");
                }
            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {
                if (listener != null)
                    listener.onError("");
            }
        }, encodedQuestionBytes);

    }


    /**
     * Downloads the current user as a UserDto, builds and saves a User, and only then makes it
     * current with setThisUser. That call also stores its id in the AccountUser and updates
     * Flurry. An empty or null reply, a parse failure, or an exception gives onError and leaves
     * the cached user unchanged.
     */
    public void retrieveMyUser(final OnCompletionListener listener) {

        invokeMethod(userProfileHub, GIVE_MY_USER, new OnFinishedListener() {
            @Override
            public void onFinished(String userButes) {
                if (userButes == null || userButes.equalsIgnoreCase("")) {
                    if (listener != null)
                        listener.onError("");

                } else {
                    try {
                        AllProtosRefList.UserDto userDto =
                                AllProtosRefList.UserDto.parseFrom(BaseController.getByteFromString(userButes));

                        User myUser = User.createUserFromUserDto(userDto);
                        myUser.saveSafe();

                        setThisUser(myUser);

                        if (listener != null)
                            listener.onComplete("");
                    } catch (InvalidProtocolBufferException e) {
                        App.printException(e);

                        if (listener != null)
                            listener.onError("");
                    }
                }
            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {
                if (listener != null)
                    listener.onError("");
            }
        });
    }

    /**
     * Holds one location result: the matched name and its coordinates.
     */
    public static class Place {
        public double lat;
        public double lon;
        public String placeName;

        /**
         * The constructor takes the name first, then latitude, then longitude. Callers must keep
         * that order, because both coordinates are doubles and a swap would not be caught at
         * compile time.
         */
        public Place(String name, double lat, double lon) {
            this.placeName = name;
            this.lon = lon;
            this.lat = lat;
        }
    }

    /**
     * Callback for getLocationByPhrase: gets the places in the order the server listed them, or
     * onError.
     */
    public interface OnLocationNamesListener {
        public void onReceive(List<Place> data);

        public void onError();
    }




    /**
     * Looks up places matching the phrase through the operation-id and chunk pattern, passing the
     * term, 10 and the language code. The method returns invokeMethod's int. The listener is
     * called with no null check, so callers must pass one.
     */
    public int getLocationByPhrase(final String term, final OnLocationNamesListener listener) {

        int taskId = invokeMethod(userProfileHub, GET_LOCATION_BY_PHRASE, new OnFinishedListener() {
            @Override
            public void onFinished(String response) {

                // Here the direct reply is the operation id used as the ChunksHelper key. A null
                // or empty reply fails right away.
                if (response == null || response.length() == 0) {
                    listener.onError();
                } else {
                    ChunksHelper.getInstance().addListener(response, new ChunksHelper.OnFullChunkReceived() {
                        @Override
                        public void onReceived(byte[] data) {
                            if (data == null) {
                                listener.onError();
                                return;
                            }
                            try {
                                AllProtosList.List_GeoNameLocationDto resultDto =
                                        AllProtosList.List_GeoNameLocationDto.parseFrom(data);

                                String location;
                                double lat, lon;

                                List<Place> places = new ArrayList<Place>(resultDto.getItemsCount());

                                // Each GeoNameLocationDto becomes a Place made from its matched
                                // name, latitude and longitude, in list order. Nothing is stored
                                // locally, and the list goes only to the listener.
                                for (AllProtosList.GeoNameLocationDto d : resultDto.getItemsList()) {
                                    location = d.getMatchedName();

                                    lat = d.getLatitude();
                                    lon = d.getLongitude();

                                    places.add(new Place(location, lat, lon));
                                }

                                listener.onReceive(places);

                            } catch (InvalidProtocolBufferException e) {
                                listener.onError();
                            }
                        }
                    });
                }
            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {
                listener.onError();
            }
        }, term, 10, App.getLangCode());


        return taskId;

    }


}
