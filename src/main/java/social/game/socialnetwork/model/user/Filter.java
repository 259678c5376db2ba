/*
 * Stores one search filter per UserFilterType and converts it to and from the UserFilterDto
 * protobuf message. The filter type column is unique with REPLACE on conflict, so saving a second
 * row of the same type makes SQLite drop the old row. selectByFilterType returns the stored
 * filter, or creates and saves a default one centred on the AccountUser location. The radius is
 * kept in kilometres locally and in metres in the DTO.
 */
package social.game.socialnetwork.model.user;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.proto_model.AllProtosRefList;

@Table(name = "Filter")
public class Filter extends Model {
    @Column(name = FILTERTYPE, unique = true, onUniqueConflict = Column.ConflictAction.REPLACE) public AllProtosRefList.UserFilterType filterType;
    @Column(name = LATITUDE) public double latitude;
    @Column(name = LONGTITUDE) public double longtitude;
    @Column(name = AGE_FROM) public int agetFrom;
    @Column(name = AGE_TO) public int agetTo;
    @Column(name = IS_MALE) public boolean isMale;
    @Column(name = IS_FEMALE) public boolean isFemale;
    @Column(name = LOCATION_NAME) public String locationName;
    @Column(name = SEARCH_RAD) public int searchRadius;

    public static final String FILTERTYPE = "filtertype";
    public static final String LATITUDE = "latitude";
    public static final String LONGTITUDE = "longtitude";
    public static final String AGE_FROM = "age_from";
    public static final String AGE_TO = "age_to";
    public static final String IS_MALE = "is_male";
    public static final String IS_FEMALE = "is_female";
    public static final String LOCATION_NAME = "location_name";
    public static final String SEARCH_RAD = "search_rad";

    /**
     * Resets by saving a fresh default row. The unique REPLACE constraint on the type makes that
     * row take the place of any existing filter of the same type. The returned filter is
     * discarded.
     */
    public static void reset(AllProtosRefList.UserFilterType filtertype) {
        getDefaultFilter(filtertype);
    }

    public AllProtosRefList.UserFilterDto createUserFilterDto(){
        // The radius is multiplied by 1000 on the way out, so the default 100 km becomes 100000
        // metres.
        AllProtosRefList.UserFilterDto.Builder builder = AllProtosRefList.UserFilterDto.newBuilder()
                .setAgeFrom(agetFrom)
                .setAgeTo(agetTo)
                .setLatitude(latitude)
                .setLongitude(longtitude)
                .setFilterType(filterType)
                .setIsFemale(isFemale)
                .setIsMale(isMale)
                .setSearchRadius(searchRadius*1000);// in meters
        return builder.build();
    }

    public static Filter selectByFilterType(AllProtosRefList.UserFilterType type){
        Filter filter = new Select().from(Filter.class).where("filtertype = ?", type).executeSingle();
        if (filter == null){
            filter = getDefaultFilter(type);
        }
        return filter;
    }

    /**
     * Defaults are ages 18 to 30, both genders and a 100 km radius. The location is the one last
     * saved in AccountUser, which getCreateAccountUser creates at 0.0, 0.0 if no account row
     * exists yet.
     */
    private static Filter getDefaultFilter(AllProtosRefList.UserFilterType type){
        Filter filter = new Filter();
        AccountUser accountUser = AccountUser.getCreateAccountUser();
        filter.filterType = type;
        filter.agetFrom = 18;
        filter.agetTo = 30;
        filter.isFemale = true;
        filter.isMale = true;
        filter.latitude = accountUser.latitude;
        filter.longtitude = accountUser.longtitude;
        filter.searchRadius = 100;
        filter.saveSafe();
        return filter;
    }

    public static Filter createFromUserFilterDto(AllProtosRefList.UserFilterDto dto) {
        // This lookup already saves a default row when none exists for the type. Every field is
        // then overwritten from the DTO and saved again.
        Filter filter = selectByFilterType(dto.getFilterType());
        if (filter == null){
            filter = new Filter();
        }
        filter.filterType = dto.getFilterType();
        filter.agetFrom = dto.getAgeFrom();
        filter.agetTo = dto.getAgeTo();
        filter.isFemale = dto.getIsFemale();
        filter.isMale = dto.getIsMale();
        filter.latitude = dto.getLatitude();
        filter.longtitude = dto.getLongitude();
        // Integer division truncates, so 2500 m becomes 2 km and anything below 1000 m becomes 0.
        filter.searchRadius = dto.getSearchRadius()/1000; // in kilometers
        filter.saveSafe();
        return filter;
    }

    public void saveSafe() {
        try{
            save();
        }catch (Throwable th){
            App.printException(th);
        }
    }
}
