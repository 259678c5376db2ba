/*
 * Part of the stand-in server written for this project (the app's game server cannot be had): a plain
 * JVM program that keeps its state in memory and serves the hubs, the file API, the usage report and
 * the Facebook graph calls over HTTPS on loopback. Start: standin.server.StandInServer.
 */
package standin.server;

import social.game.socialnetwork.proto_model.AllProtosRefList;

/** One registered user as the server keeps it. Fields are written by the hubs that own them. */
final class UserRecord {
    final String id;
    final String token;
    volatile String firstName = "";
    volatile String lastName = "";
    volatile String photoUrl = "";
    volatile String thumbUrl = "";
    volatile int age;
    volatile AllProtosRefList.UserGender gender = AllProtosRefList.UserGender.Unknow;
    volatile String facebookId = "";
    volatile String languageCode = "";
    volatile String deviceId = "";
    volatile String pushId = "";
    volatile double latitude;
    volatile double longitude;
    volatile String country = "";
    volatile String city = "";
    /** Likes, presents, filters, game questions and reports: kept by the UserProfile hub. */
    final Profile profile = new Profile();

    UserRecord(String id, String token) {
        this.id = id;
        this.token = token;
    }

    /** The user as the owner sees it: with the access token. */
    AllProtosRefList.UserDto toOwnUserDto() {
        return AllProtosRefList.UserDto.newBuilder()
                .setUserId(id)
                .setFirstName(firstName)
                .setLastName(lastName)
                .setPhotoUrl(photoUrl)
                .setThumbUrl(thumbUrl)
                .setAge(age)
                .setGender(gender)
                .setFacebookId(facebookId)
                .setAccessToken(token)
                .build();
    }

    /** The user as others see it, with the counts of likes and presents received. */
    AllProtosRefList.GameUserDto toGameUserDto() {
        return AllProtosRefList.GameUserDto.newBuilder()
                .setUserId(id)
                .setFirstName(firstName)
                .setLastName(lastName)
                .setThumbUrl(thumbUrl)
                .setPhotoUrl(photoUrl)
                .setGender(gender)
                .setAge(age)
                .setCountry(country)
                .setCity(city)
                .setCountLikes(profile.likeCount())
                .setCountGifts(profile.presentCount())
                .build();
    }
}
