/*
 * Caches other users' profiles locally, one row per userId, with the userId column unique and
 * REPLACE on conflict. Incoming protobuf messages (GameUserDto, UserDto) are merged into the
 * existing row for that id, or into a new User. Gender is translated between the local Gender enum
 * and the protobuf UserGender in both directions. createUserRegisterDto goes the other way: it
 * combines profile fields with device details from App and the location and push token held by
 * AccountUser into a registration message.
 */
package social.game.socialnetwork.model.user;

import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.proto_model.AllProtosRefList;
import social.game.socialnetwork.util.validators.JsonValidator;

@Table(name = "User")
public class User extends Model {
    @Column(name = USER_ID, unique = true, onUniqueConflict = Column.ConflictAction.REPLACE) public String userId;
    @Column(name = "country") public String country;
    @Column(name = "city") public String city;
    @Column(name = GENDER) public Gender gender = Gender.NONE;
    /**
     * The column is named birthday, but it holds the age number copied from the DTOs through
     * setAge.
     */
    @Column(name = "birthday")  public int age = 0;
    @Column(name = FIRST_NAME) public String firstName;
    @Column(name = SECOND_NAME) public String secondName;
    @Column(name = PHOTO_URL) public String avatarPhotoUrl;
    @Column(name = PROFILE_PHOTO_URL) public String profilePhotoUrl;
    @Column(name = VERSION) public int version;
    @Column(name = LIKE_COUNT) public int likeCount = 0;
    @Column(name = GIGT_COUNT) public int giftCount = 0;
    @Column(name = IS_LIKED) public boolean isLiked;

    public static final String COUNTRY = "country";
    public static final String CITY = "city";
    public static final String GENDER = "gender";
    public static final String BIRTHDAY = "birthday";
    public static final String FIRST_NAME = "firstName";
    public static final String SECOND_NAME = "secondName";
    public static final String PHOTO_URL = "photoUrl";
    public static final String PROFILE_PHOTO_URL = "profilePhotoUrl";
    public static final String USER_ID = "userId";
    public static final String VERSION = "version";
    public static final String LIKE_COUNT = "likeCount";
    public static final String GIGT_COUNT = "giftCount";
    public static final String IS_LIKED = "isLiked";


    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    /**
     * Returns null for a null id and also when no cached row has that id, so callers must handle
     * both cases.
     */
    public static User selectById(String userId) {
        if (userId == null){
            return null;
        }
        User user = new Select()
                .from(User.class)
                .where(USER_ID + " = ?", userId)
                .executeSingle();
        return user;
    }

    public enum Gender{
        MALE, FEMALE, NONE;

        /**
         * Matches case-insensitively and falls back to NONE for any other text. A null argument
         * throws NullPointerException because equalsIgnoreCase is called on it.
         */
        public static Gender getGender(String gender){
            Gender result = NONE;
            if (gender.equalsIgnoreCase("male")){
                result = MALE;
            }else if (gender.equalsIgnoreCase("female")){
                result = FEMALE;
            }
            return result;
        }
    }

    /**
     * Switching on a null gender throws NullPointerException. Each of the three constants maps to
     * one UserGender, with NONE going to Unknow.
     */
    public static AllProtosRefList.UserGender getUserGender(Gender gender){
        AllProtosRefList.UserGender userGender = null;
        switch (gender){
            case NONE:
                userGender = AllProtosRefList.UserGender.Unknow;
                break;
            case MALE:
                userGender = AllProtosRefList.UserGender.Male;
                break;
            case FEMALE:
                userGender = AllProtosRefList.UserGender.Female;
                break;
        }
        return userGender;
    }

    /**
     * Proto values other than the three handled cases leave the result null, and the DTO merge
     * methods store that null as the user's gender.
     */
    public static Gender getGender(AllProtosRefList.UserGender espGender){
        Gender gender = null;
        switch (espGender){
            case Unknow:
                gender = Gender.NONE;
                break;
            case Male:
                gender = Gender.MALE;
                break;
            case Female:
                gender = Gender.FEMALE;
                break;
        }
        return gender;
    }

    public AllProtosRefList.UserRegisterDto createUserRegisterDto(String fbAccessToken, String fbUserId) {
        return createUserRegisterDto(getAge(), gender, firstName, secondName, avatarPhotoUrl, profilePhotoUrl, fbAccessToken, fbUserId);
    }

    /**
     * Reads AccountUser once for the location and again for the push token; each call creates the
     * account row with defaults if it is missing. The name, push token and Facebook strings pass
     * through JsonValidator before they reach the builder, and the two photo URLs go through its
     * URL check.
     */
    public static AllProtosRefList.UserRegisterDto createUserRegisterDto(int age, Gender gender, String firstName, String secondName, String avatarPhotoUrl, String profilePhotoUrl, String fbAccessToken, String fbUserId){
        AccountUser accountUser = AccountUser.getCreateAccountUser();
        AllProtosRefList.UserRegisterDto.Builder builder = AllProtosRefList.UserRegisterDto.newBuilder()
                .setOsType(AllProtosRefList.OsType.Android)
                .setAge(age)
                .setDeviceId(App.getDeviceId_2())
                .setGender(getUserGender(gender))
                .setAndroidOsVersion(App.getDeviceVersion())
                .setAndroidModel(App.getDeviceModel())
                .setLatitude(accountUser.latitude)
                .setLongitude(accountUser.longtitude)
                .setLanguageCode(App.getLangCode())
                .setAndroidHardware(App.getDeviceHardware())
                .setAndroidCpuArchitecture(App.getDeviceCpuArchitecture())
        ;
        builder.setAndroidPushRegistrationId(JsonValidator.validateString(AccountUser.getCreateAccountUser().gsmToken));
        builder.setFirstName(JsonValidator.validateString(firstName));
        builder.setLastName(JsonValidator.validateString(secondName));
        builder.setThumbUrl(JsonValidator.validateUrlString(avatarPhotoUrl));
        builder.setPhotoUrl(JsonValidator.validateUrlString(profilePhotoUrl));
        builder.setFacebookToken(JsonValidator.validateString(fbAccessToken));
        builder.setFacebookId(JsonValidator.validateString(fbUserId));
        return builder.build();
    }


    public static User createUserFromGameUserDto(AllProtosRefList.GameUserDto chatUserDto) {
        // Convenience form that always saves the merged user.
        return createUserFromGameUserDto(chatUserDto, true);
    }

    /**
     * Reuses the cached row for the id, so fields the DTO does not carry, such as isLiked and
     * version, keep their stored values. Country and city are replaced only when the DTO has
     * non-empty text, so a blank value never erases a known one; every other copied field is
     * overwritten. With needSaveInDb false, the merged object is returned unsaved.
     */
    public static User createUserFromGameUserDto(AllProtosRefList.GameUserDto chatUserDto, boolean needSaveInDb) {
        User user = User.selectById(chatUserDto.getUserId());
        if(user == null){
            user = new User();
            user.userId = chatUserDto.getUserId();
        }
        String country = chatUserDto.getCountry();
        if(country != null && country.length() > 0){
            user.country = country;
        }
        String city = chatUserDto.getCity();
        if(city != null && city.length() > 0){
            user.city = city;
        }
        user.gender = getGender(chatUserDto.getGender());
        user.firstName = chatUserDto.getFirstName();
        user.secondName = chatUserDto.getLastName();
        user.avatarPhotoUrl = chatUserDto.getThumbUrl();
        user.profilePhotoUrl = chatUserDto.getPhotoUrl();
        user.likeCount = chatUserDto.getCountLikes();
        user.giftCount = chatUserDto.getCountGifts();
        user.setAge(chatUserDto.getAge());
        if (needSaveInDb){
            user.saveSafe();
        }
        return user;
    }

    /**
     * Merges names, photos, age and gender into the cached or new user. Unlike the GameUserDto
     * path, it leaves counts, country and city alone and never saves, so callers must call
     * saveSafe themselves.
     */
    public static User createUserFromUserDto(AllProtosRefList.UserDto userDto) {
        User user = User.selectById(userDto.getUserId());
        if(user == null){
            user = new User();
            user.userId = userDto.getUserId();
        }
        user.firstName = userDto.getFirstName();
        user.secondName = userDto.getLastName();
        user.profilePhotoUrl = userDto.getPhotoUrl();
        user.avatarPhotoUrl = userDto.getThumbUrl();
        user.setAge(userDto.getAge());
        user.gender = getGender(userDto.getGender());

        Log.d("Auth","user.firstName : " + user.firstName + "   user.secondName : " + user.secondName + "   user.profilePhotoUrl : " + user.profilePhotoUrl +
                "   user.gender : " + user.gender + "   user.userId : " + user.userId );
        return user;
    }

    /**
     * Same pattern as the other models: any Throwable from save is reported and swallowed.
     */
    public void saveSafe() {
        try{
            save();
        }catch (Throwable th){
            App.printException(th);
        }
    }
}
