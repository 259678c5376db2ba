/*
 * Part of the stand-in server written for this project (the app's game server cannot be had): a plain
 * JVM program that keeps its state in memory and serves the hubs, the file API, the usage report and
 * the Facebook graph calls over HTTPS on loopback. Start: standin.server.StandInServer.
 */
package standin.server;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import social.game.socialnetwork.proto_model.AllProtosList;
import social.game.socialnetwork.proto_model.AllProtosRefList;

/**
 * What the UserProfile hub keeps for one user (UserRecord.profile): the likes and presents the user
 * received (each viewed or new), profile views, filters, own game questions and reports against the
 * user. Karma follows from the likes and presents received. Callers lock the profile (synchronized
 * on it) to change the lists and read them through the copying getters; no lock is held while
 * another user's profile is read.
 */
final class Profile {
    /** One like: who gave it, when (unix s), and whether the owner has seen it. */
    static final class Like {
        final String id;
        final String likerId;
        final long created;
        volatile boolean viewed;

        Like(String id, String likerId, long created) {
            this.id = id;
            this.likerId = likerId;
            this.created = created;
        }
    }

    /** One present received, as stored (without the donator and user profiles), and whether the owner has seen it. */
    static final class Present {
        final AllProtosRefList.UserGiftDto gift;
        volatile boolean viewed;

        Present(AllProtosRefList.UserGiftDto gift) {
            this.gift = gift;
        }
    }

    final List<Like> likes = new ArrayList<>();
    final List<Present> presents = new ArrayList<>();
    final Map<AllProtosRefList.UserFilterType, AllProtosRefList.UserFilterDto> filters =
            new EnumMap<>(AllProtosRefList.UserFilterType.class);
    final List<AllProtosRefList.UserReportDto> reports = new ArrayList<>();
    volatile List<AllProtosRefList.GameQuestionDto> gameQuestions = new ArrayList<>();
    int profileViews;

    synchronized List<Like> likes() {
        return new ArrayList<>(likes);
    }

    synchronized List<Present> presents() {
        return new ArrayList<>(presents);
    }

    synchronized Like likeFrom(String likerId) {
        for (Like like : likes) {
            if (like.likerId.equals(likerId)) {
                return like;
            }
        }
        return null;
    }

    synchronized int likeCount() {
        return likes.size();
    }

    synchronized int presentCount() {
        return presents.size();
    }

    /** 0.5 for a newcomer, up 0.05 per like and 0.1 per present received, at most 1 (in hundredths). */
    synchronized double karma() {
        return Math.min(100, 50 + 5 * likes.size() + 10 * presents.size()) / 100.0;
    }

    synchronized AllProtosList.UserCounterDto counters() {
        int newLikes = 0;
        for (Like like : likes) {
            newLikes += like.viewed ? 0 : 1;
        }
        int newPresents = 0;
        for (Present present : presents) {
            newPresents += present.viewed ? 0 : 1;
        }
        return AllProtosList.UserCounterDto.newBuilder()
                .setKarma(karma())
                .setCountLikes(likes.size())
                .setCountGifts(presents.size())
                .setCountNewLikes(newLikes)
                .setCountNewGifts(newPresents)
                .build();
    }

    /** The stored filter of the type, or the default one: ages 18 to 30, both genders, 100 km around the user. */
    synchronized AllProtosRefList.UserFilterDto filter(AllProtosRefList.UserFilterType type, UserRecord user) {
        AllProtosRefList.UserFilterDto filter = filters.get(type);
        if (filter != null) {
            return filter;
        }
        return AllProtosRefList.UserFilterDto.newBuilder()
                .setFilterType(type)
                .setAgeFrom(18)
                .setAgeTo(30)
                .setIsMale(true)
                .setIsFemale(true)
                .setLatitude(user.latitude)
                .setLongitude(user.longitude)
                .setSearchRadius(100000)
                .build();
    }

    /**
     * Whether the user passes the searcher's filter: age in range, gender allowed, within the radius
     * (metres) of its point; the point 0,0 is the app's "around me", the searcher's own place.
     */
    static boolean matches(AllProtosRefList.UserFilterDto filter, UserRecord searcher, UserRecord user) {
        if (user.age < filter.getAgeFrom() || user.age > filter.getAgeTo()) {
            return false;
        }
        boolean genderAllowed;
        switch (user.gender) {
            case Male:
                genderAllowed = filter.getIsMale();
                break;
            case Female:
                genderAllowed = filter.getIsFemale();
                break;
            default:
                genderAllowed = filter.getIsMale() && filter.getIsFemale();
        }
        boolean aroundMe = filter.getLatitude() == 0 && filter.getLongitude() == 0;
        double km = Cities.distanceKm(aroundMe ? searcher.latitude : filter.getLatitude(),
                aroundMe ? searcher.longitude : filter.getLongitude(), user.latitude, user.longitude);
        return genderAllowed && km * 1000 <= filter.getSearchRadius();
    }
}
