/*
 * Part of the stand-in server written for this project (the app's game server cannot be had): a plain
 * JVM program that keeps its state in memory and serves the hubs, the file API, the usage report and
 * the Facebook graph calls over HTTPS on loopback. Start: standin.server.StandInServer.
 */
package standin.server;

import social.game.socialnetwork.proto_model.AllProtosList;
import social.game.socialnetwork.proto_model.AllProtosRefList;

/** Hub "RegisterUser": the calls made before sign-in, on the auth connection. */
final class RegisterUserHub extends Hub {
    private static final String OK = "I.OK";

    @Override
    Object call(Call call) throws HubError {
        switch (call.method) {
            case "RegisterNewUser":
                return registerNewUser(call);
            case "LoginWithFacebookToken":
                return loginWithFacebookToken(call);
            case "CheckUserAccess":
                return checkUserAccess(call);
            case "GetGeoNameByLocation":
                return getGeoNameByLocation(call);
            case "AndroidActivityChanged":
                call.state.recordActivity(call.str(0), call.str(1));
                return OK;
            case "SetDeviceParams":
                call.state.deviceParams.put(call.str(0), new Object[]{call.str(1), call.str(2), call.dbl(3), call.dbl(4)});
                return OK;
            default:
                throw unknownMethod(call);
        }
    }

    /** Arg: Base64 UserRegisterDto. Reply: operation id; the chunks carry UserResultDto with the new user and its token. */
    private Object registerNewUser(Call call) throws HubError {
        AllProtosRefList.UserRegisterDto dto = call.proto(0, AllProtosRefList.UserRegisterDto.parser());
        UserRecord user = call.state.addUser();
        user.firstName = dto.getFirstName();
        user.lastName = dto.getLastName();
        user.photoUrl = dto.getPhotoUrl();
        user.thumbUrl = dto.getThumbUrl();
        user.age = dto.getAge();
        user.gender = dto.getGender();
        user.languageCode = dto.getLanguageCode();
        user.deviceId = dto.getDeviceId();
        user.pushId = dto.getAndroidPushRegistrationId();
        StandInServer.log(user.id + " push token: " + (user.pushId.isEmpty() ? "(none)" : user.pushId));
        user.latitude = dto.getLatitude();
        user.longitude = dto.getLongitude();
        if (dto.hasLatitude() && dto.hasLongitude()) {
            Cities.City city = call.state.cities.nearest(dto.getLatitude(), dto.getLongitude());
            user.country = city.country;
            user.city = city.name;
        }
        call.state.linkFacebook(user, dto.getFacebookId(), dto.getFacebookToken());
        return call.chunked(AllProtosRefList.UserResultDto.newBuilder()
                .setResult(OK)
                .setUser(user.toOwnUserDto())
                .build().toByteArray());
    }

    /**
     * Args: Facebook access token, language code. Reply: operation id; the chunks carry UserResultDto,
     * "I.OK" with the user that registered with this token's Facebook id, or "I.OK" with no user.
     */
    private Object loginWithFacebookToken(Call call) {
        String facebookId = call.state.facebookIdsByToken.get(call.str(0));
        UserRecord user = facebookId == null ? null : call.state.usersByFacebookId.get(facebookId);
        AllProtosRefList.UserResultDto.Builder result = AllProtosRefList.UserResultDto.newBuilder().setResult(OK);
        if (user != null) {
            result.setUser(user.toOwnUserDto());
        }
        return call.chunked(result.build().toByteArray());
    }

    /** No args: the token is the one the connection carries. Reply: its user's id, or "0". */
    private Object checkUserAccess(Call call) {
        UserRecord user = call.user();
        return user == null ? "0" : user.id;
    }

    /** Arg: Base64 LocationDto. Reply: Base64 GeoNameDto of the nearest city in the list. */
    private Object getGeoNameByLocation(Call call) throws HubError {
        AllProtosList.LocationDto location = call.proto(0, AllProtosList.LocationDto.parser());
        Cities.City city = call.state.cities.nearest(location.getLatitude(), location.getLongitude());
        return Call.base64(AllProtosList.GeoNameDto.newBuilder()
                .setCountry(city.country)
                .setCity(city.name)
                .build().toByteArray());
    }
}
