/*
 * Part of the stand-in server written for this project (the app's game server cannot be had): a plain
 * JVM program that keeps its state in memory and serves the hubs, the file API, the usage report and
 * the Facebook graph calls over HTTPS on loopback. Start: standin.server.StandInServer.
 */
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import social.game.socialnetwork.proto_model.AllProtosList;
import social.game.socialnetwork.proto_model.AllProtosRefList;

/**
 * Hub "UserProfile" (main connection): the signed-in user's profile, likes, presents, notifications,
 * filters, search and places, answered from the users the server knows (UserRecord.profile). A like
 * or a present reaches its target's connections as OnUserCounters (and OnSendGift for a present),
 * and OnKarmaChanged on GameSearch when the target's karma moves.
 */
final class UserProfileHub extends Hub {
    private static final String OK = "I.OK";
    private static final String HUB = "UserProfile";

    private final Catalogue catalogue;

    UserProfileHub(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    @Override
    Object call(Call call) throws HubError {
        switch (call.method) {
            case "GiveMyUser":
                return Call.base64(call.requireUser().toOwnUserDto().toByteArray());
            case "UpdateUser":
                return updateUser(call);
            case "GetCounters":
                return Call.base64(call.requireUser().profile.counters().toByteArray());
            case "GetKarma":
                return String.valueOf(call.requireUser().profile.karma());
            case "AndroidActivityChanged":
                call.state.recordActivity(call.str(0), call.str(1));
                return OK;
            case "GetGameUserById":
                return Call.base64(userById(call, call.str(0)).toGameUserDto().toByteArray());
            case "SetProfileView":
                return setProfileView(call);
            case "LikeDislikeUser":
                return likeDislikeUser(call);
            case "ReportUser":
                return reportUser(call);
            case "GetGifts":
                return call.chunked(AllProtosList.List_GiftDto.newBuilder().addAllItems(catalogue.gifts).build().toByteArray());
            case "GetEffects":
                return getEffects(call);
            case "SendGiftToUser":
                return sendGiftToUser(call);
            case "GetUserGifts":
                return getUserGifts(call);
            case "GetNotifications":
                return getNotifications(call);
            case "SetAllViewed":
                return setAllViewed(call);
            case "GetUserFilter":
                return Call.base64(call.requireUser().profile.filter(filterType(call), call.requireUser()).toByteArray());
            case "AddUpdateUserFilter":
                return addUpdateUserFilter(call);
            case "ResetUserFilter":
                return resetUserFilter(call);
            case "SearchUsers":
                return searchUsers(call);
            case "GetLocationsByPhrase":
                return getLocationsByPhrase(call);
            case "UpdateUserLocation":
                return updateUserLocation(call);
            case "GetGameQuestions":
                return call.chunked(AllProtosRefList.List_GameQuestionDto.newBuilder()
                        .addAllItems(call.state.games.questionsOf(call.requireUser())).build().toByteArray());
            case "StoreGameQuestions":
                return storeGameQuestions(call);
            default:
                throw unknownMethod(call);
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static UserRecord userById(Call call, String userId) throws HubError {
        UserRecord user = userId == null ? null : call.state.usersById.get(userId);
        if (user == null) {
            throw new HubError("User " + userId + " not found");
        }
        return user;
    }

    /** Tells the user's connections the new counters, and the new karma when it moved from karmaBefore. */
    static void pushCounters(State state, UserRecord user, double karmaBefore) {
        AllProtosList.UserCounterDto counters = user.profile.counters();
        state.pushToUser(user.id, HUB, "OnUserCounters", Call.base64(counters.toByteArray()));
        if (counters.getKarma() != karmaBefore) {
            state.pushToUser(user.id, "GameSearch", "OnKarmaChanged", counters.getKarma());
        }
    }

    /**
     * Arg: Base64 UserRegisterDto. Writes the profile fields, the push token and the Facebook link
     * ("" unlinks). Reply: Base64 UserResultDto, "I.OK" with the user, or "E.FBU" when that Facebook
     * id belongs to another user.
     */
    private Object updateUser(Call call) throws HubError {
        UserRecord user = call.requireUser();
        AllProtosRefList.UserRegisterDto dto = call.proto(0, AllProtosRefList.UserRegisterDto.parser());
        UserRecord facebookOwner = call.state.usersByFacebookId.get(dto.getFacebookId());
        if (facebookOwner != null && facebookOwner != user) {
            return Call.base64(AllProtosRefList.UserResultDto.newBuilder().setResult("E.FBU").build().toByteArray());
        }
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
        if (dto.getFacebookId().isEmpty()) {
            call.state.usersByFacebookId.remove(user.facebookId, user);
            user.facebookId = "";
        } else {
            call.state.linkFacebook(user, dto.getFacebookId(), dto.getFacebookToken());
        }
        return Call.base64(AllProtosRefList.UserResultDto.newBuilder()
                .setResult(OK)
                .setUser(user.toOwnUserDto())
                .build().toByteArray());
    }

    /** Arg: viewed user id. Counts a view by someone else. Reply: the user's view count. */
    private Object setProfileView(Call call) throws HubError {
        UserRecord viewer = call.requireUser();
        UserRecord viewed = userById(call, call.str(0));
        synchronized (viewed.profile) {
            if (viewed != viewer) {
                viewed.profile.profileViews++;
            }
            return String.valueOf(viewed.profile.profileViews);
        }
    }

    /** Arg: user id. Likes the user, or takes back the caller's like. Reply: Base64 UserProfileLikeResultDto. */
    private Object likeDislikeUser(Call call) throws HubError {
        UserRecord liker = call.requireUser();
        UserRecord liked = userById(call, call.str(0));
        Profile profile = liked.profile;
        double karmaBefore = profile.karma();
        boolean isDislike;
        synchronized (profile) {
            Profile.Like like = profile.likeFrom(liker.id);
            isDislike = like != null;
            if (isDislike) {
                profile.likes.remove(like);
            } else {
                profile.likes.add(new Profile.Like(call.state.newId("l"), liker.id, now()));
            }
        }
        pushCounters(call.state, liked, karmaBefore);
        return Call.base64(AllProtosList.UserProfileLikeResultDto.newBuilder()
                .setCountLikes(profile.likeCount())
                .setIsDislike(isDislike)
                .build().toByteArray());
    }

    /** Arg: Base64 UserReportDto. Kept with the reported user, the caller as reporter. */
    private Object reportUser(Call call) throws HubError {
        UserRecord reporter = call.requireUser();
        AllProtosRefList.UserReportDto report = call.proto(0, AllProtosRefList.UserReportDto.parser());
        UserRecord reported = userById(call, report.getUserId());
        synchronized (reported.profile) {
            reported.profile.reports.add(report.toBuilder().setWhoUserId(reporter.id).build());
        }
        return OK;
    }

    /** Arg: EffectType number (the screen's density class; the catalogue holds one size). Reply: operation id; chunks List_EffectDto. */
    private Object getEffects(Call call) throws HubError {
        if (AllProtosRefList.EffectType.forNumber(call.integer(0)) == null) {
            throw new HubError("Unknown effect type " + call.integer(0));
        }
        return call.chunked(AllProtosRefList.List_EffectDto.newBuilder().addAllItems(catalogue.effects).build().toByteArray());
    }

    /** The stored present with the donator's and receiver's current profiles. */
    private static AllProtosRefList.UserGiftDto withProfiles(State state, AllProtosRefList.UserGiftDto gift) {
        AllProtosRefList.UserGiftDto.Builder builder = gift.toBuilder();
        UserRecord donator = state.usersById.get(gift.getDonatorId());
        UserRecord receiver = state.usersById.get(gift.getUserId());
        if (donator != null) {
            builder.setDonator(donator.toGameUserDto());
        }
        if (receiver != null) {
            builder.setUser(receiver.toGameUserDto());
        }
        return builder.build();
    }

    /**
     * Args: Base64 UserGiftDto (receiver, gift id, text), language. The present is kept for the
     * receiver, whose connections get OnSendGift and the new counters. Reply "I.OK".
     */
    private Object sendGiftToUser(Call call) throws HubError {
        UserRecord donator = call.requireUser();
        AllProtosRefList.UserGiftDto sent = call.proto(0, AllProtosRefList.UserGiftDto.parser());
        UserRecord receiver = userById(call, sent.getUserId());
        if (!catalogue.hasGift(sent.getGiftId())) {
            throw new HubError("Unknown gift " + sent.getGiftId());
        }
        AllProtosRefList.UserGiftDto gift = AllProtosRefList.UserGiftDto.newBuilder()
                .setUserGiftId(call.state.newId("ug"))
                .setGiftId(sent.getGiftId())
                .setUserId(receiver.id)
                .setDonatorId(donator.id)
                .setText(sent.getText())
                .setCreated(now())
                .build();
        double karmaBefore = receiver.profile.karma();
        synchronized (receiver.profile) {
            receiver.profile.presents.add(new Profile.Present(gift));
        }
        call.state.pushToUser(receiver.id, HUB, "OnSendGift", Call.base64(withProfiles(call.state, gift).toByteArray()));
        pushCounters(call.state, receiver, karmaBefore);
        return OK;
    }

    /** Args: from, to (unix s), count, user id, language. Reply: operation id; chunks List_UserGiftDto, newest first. */
    private Object getUserGifts(Call call) throws HubError {
        call.requireUser();
        long from = call.integer(0);
        long to = call.integer(1);
        UserRecord owner = userById(call, call.str(3));
        List<AllProtosRefList.UserGiftDto> gifts = new ArrayList<>();
        for (Profile.Present present : owner.profile.presents()) {
            long created = present.gift.getCreated();
            if (created >= from && created <= to) {
                gifts.add(withProfiles(call.state, present.gift));
            }
        }
        gifts.sort(Comparator.comparingLong(AllProtosRefList.UserGiftDto::getCreated).reversed());
        return call.chunked(AllProtosRefList.List_UserGiftDto.newBuilder()
                .addAllItems(gifts.subList(0, Math.min(gifts.size(), call.integer(2))))
                .build().toByteArray());
    }

    /**
     * Args: from, to (unix s), count, language. Reply: operation id; chunks List_UserNotificationDto:
     * the likes and presents the caller received in that time, newest first, at most count.
     */
    private Object getNotifications(Call call) throws HubError {
        UserRecord user = call.requireUser();
        long from = call.integer(0);
        long to = call.integer(1);
        List<AllProtosRefList.UserNotificationDto> notifications = new ArrayList<>();
        for (Profile.Like like : user.profile.likes()) {
            UserRecord fan = call.state.usersById.get(like.likerId);
            if (fan != null && like.created >= from && like.created <= to) {
                notifications.add(AllProtosRefList.UserNotificationDto.newBuilder()
                        .setId(like.id)
                        .setIsLike(true)
                        .setIsView(like.viewed)
                        .setCreated(like.created)
                        .setFan(fan.toGameUserDto())
                        .build());
            }
        }
        for (Profile.Present present : user.profile.presents()) {
            UserRecord fan = call.state.usersById.get(present.gift.getDonatorId());
            long created = present.gift.getCreated();
            if (fan != null && created >= from && created <= to) {
                notifications.add(AllProtosRefList.UserNotificationDto.newBuilder()
                        .setId(present.gift.getUserGiftId())
                        .setIsGift(true)
                        .setGiftId(present.gift.getGiftId())
                        .setIsView(present.viewed)
                        .setCreated(created)
                        .setFan(fan.toGameUserDto())
                        .build());
            }
        }
        notifications.sort(Comparator.comparingLong(AllProtosRefList.UserNotificationDto::getCreated).reversed());
        return call.chunked(AllProtosRefList.List_UserNotificationDto.newBuilder()
                .addAllItems(notifications.subList(0, Math.min(notifications.size(), call.integer(2))))
                .build().toByteArray());
    }

    /** Args: likes, gifts, profile views (booleans). Marks those received so far as seen; the user's connections get the counters. */
    private Object setAllViewed(Call call) throws HubError {
        UserRecord user = call.requireUser();
        for (Profile.Like like : user.profile.likes()) {
            like.viewed |= call.bool(0);
        }
        for (Profile.Present present : user.profile.presents()) {
            present.viewed |= call.bool(1);
        }
        pushCounters(call.state, user, user.profile.karma());
        return OK;
    }

    private static AllProtosRefList.UserFilterType filterType(Call call) throws HubError {
        AllProtosRefList.UserFilterType type = AllProtosRefList.UserFilterType.forNumber(call.integer(0));
        if (type == null) {
            throw new HubError("Unknown filter type " + call.integer(0));
        }
        return type;
    }

    /** Tells the user's other connections that the filter of this type changed. */
    private static void filterChanged(Call call, UserRecord user, AllProtosRefList.UserFilterType type) {
        for (Connection connection : call.state.connectionsOf(user.id)) {
            if (connection != call.connection) {
                connection.push(HUB, "OnFiltersChanged", type.getNumber());
            }
        }
    }

    /** Arg: Base64 UserFilterDto. Stored as the user's filter of its type. */
    private Object addUpdateUserFilter(Call call) throws HubError {
        UserRecord user = call.requireUser();
        AllProtosRefList.UserFilterDto filter = call.proto(0, AllProtosRefList.UserFilterDto.parser());
        synchronized (user.profile) {
            user.profile.filters.put(filter.getFilterType(), filter);
        }
        filterChanged(call, user, filter.getFilterType());
        return OK;
    }

    /** Arg: filter type number. The user's filter of that type goes back to the default. */
    private Object resetUserFilter(Call call) throws HubError {
        UserRecord user = call.requireUser();
        AllProtosRefList.UserFilterType type = filterType(call);
        synchronized (user.profile) {
            user.profile.filters.remove(type);
        }
        filterChanged(call, user, type);
        return OK;
    }

    /**
     * Args: term, offset, count, Base64 UserFilterDto, language. Reply: operation id; chunks
     * List_GameUserDto: the other users whose name holds the term and who pass the filter, by name.
     */
    private Object searchUsers(Call call) throws HubError {
        UserRecord user = call.requireUser();
        String term = call.str(0).trim().toLowerCase(Locale.ROOT);
        AllProtosRefList.UserFilterDto filter = call.proto(3, AllProtosRefList.UserFilterDto.parser());
        List<UserRecord> found = new ArrayList<>();
        for (UserRecord other : call.state.usersById.values()) {
            String name = (other.firstName + " " + other.lastName).toLowerCase(Locale.ROOT);
            if (other != user && name.contains(term) && Profile.matches(filter, user, other)) {
                found.add(other);
            }
        }
        found.sort(Comparator.comparing((UserRecord other) -> other.firstName + " " + other.lastName).thenComparing(other -> other.id));
        int from = Math.min(found.size(), call.integer(1));
        AllProtosRefList.List_GameUserDto.Builder result = AllProtosRefList.List_GameUserDto.newBuilder();
        for (UserRecord other : found.subList(from, Math.min(found.size(), from + call.integer(2)))) {
            result.addItems(other.toGameUserDto());
        }
        return call.chunked(result.build().toByteArray());
    }

    /**
     * Args: term, count, language. Reply: operation id; chunks List_GeoNameLocationDto: the cities of
     * the list whose "city, country" holds the term, those starting with it first.
     */
    private Object getLocationsByPhrase(Call call) {
        String term = call.str(0).trim().toLowerCase(Locale.ROOT);
        List<Cities.City> starting = new ArrayList<>();
        List<Cities.City> containing = new ArrayList<>();
        for (Cities.City city : call.state.cities.all) {
            String name = (city.name + ", " + city.country).toLowerCase(Locale.ROOT);
            if (name.startsWith(term)) {
                starting.add(city);
            } else if (name.contains(term)) {
                containing.add(city);
            }
        }
        starting.addAll(containing);
        AllProtosList.List_GeoNameLocationDto.Builder result = AllProtosList.List_GeoNameLocationDto.newBuilder();
        for (Cities.City city : starting.subList(0, Math.min(starting.size(), call.integer(1)))) {
            result.addItems(AllProtosList.GeoNameLocationDto.newBuilder()
                    .setMatchedName(city.name + ", " + city.country)
                    .setLatitude(city.latitude)
                    .setLongitude(city.longitude));
        }
        return call.chunked(result.build().toByteArray());
    }

    /** Arg: Base64 LocationDto. The user's place becomes it; reply: Base64 GeoNameDto of the nearest city. */
    private Object updateUserLocation(Call call) throws HubError {
        UserRecord user = call.requireUser();
        AllProtosList.LocationDto location = call.proto(0, AllProtosList.LocationDto.parser());
        Cities.City city = call.state.cities.nearest(location.getLatitude(), location.getLongitude());
        user.latitude = location.getLatitude();
        user.longitude = location.getLongitude();
        user.country = city.country;
        user.city = city.name;
        return Call.base64(AllProtosList.GeoNameDto.newBuilder()
                .setCountry(city.country)
                .setCity(city.name)
                .build().toByteArray());
    }

    /** Arg: Base64 List_GameQuestionDto, the whole set: it replaces the user's questions. */
    private Object storeGameQuestions(Call call) throws HubError {
        UserRecord user = call.requireUser();
        user.profile.gameQuestions = new ArrayList<>(call.proto(0, AllProtosRefList.List_GameQuestionDto.parser()).getItemsList());
        return OK;
    }
}
