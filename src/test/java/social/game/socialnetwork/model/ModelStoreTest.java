/*
 * Tests the local ActiveAndroid store for two models. A User is built from a server GameUserDto,
 * rebuilt from a second DTO with the same id, and deleted. The Game Filter is read at its default,
 * saved with a change, and reset. Row counts taken with Select show whether an update replaced a
 * row or added one.
 */
package social.game.socialnetwork.model;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import social.game.socialnetwork.model.user.Filter;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ModelStoreTest {

    @Before
    public void openStore() {
        // The store is opened before each test; without it the model reads and writes below have
        // no database.
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void userFromServerIsStoredUpdatedInPlaceAndDeleted() {
        AllProtosRefList.GameUserDto.Builder dto = AllProtosRefList.GameUserDto.newBuilder()
                .setUserId("u1").setFirstName("Ann").setGender(AllProtosRefList.UserGender.Female).setAge(25);
        User.createUserFromGameUserDto(dto.build());

        User stored = User.selectById("u1");
        assertEquals("Ann", stored.firstName);
        assertEquals(User.Gender.FEMALE, stored.gender);
        assertEquals(25, stored.getAge());

        // Same userId with a new name: the assertions require one row, the same local id and the
        // new name, so the stored user is updated in place.
        User.createUserFromGameUserDto(dto.setFirstName("Anna").build());
        assertEquals(1, new Select().from(User.class).execute().size());
        assertEquals(stored.getId(), User.selectById("u1").getId());
        assertEquals("Anna", User.selectById("u1").firstName);

        // Deleting through the first instance also removes the row that the second DTO updated,
        // since both share one id.
        stored.delete();
        assertNull(User.selectById("u1"));
    }

    @Test
    public void filterResetReplacesTheStoredFilterOfItsType() {
        Filter filter = Filter.selectByFilterType(AllProtosRefList.UserFilterType.Game);
        // 18 is what the first selection of the Game filter yields in this test.
        assertEquals(18, filter.agetFrom);
        filter.agetFrom = 40;
        filter.saveSafe();
        assertEquals(40, Filter.selectByFilterType(AllProtosRefList.UserFilterType.Game).agetFrom);

        Filter.reset(AllProtosRefList.UserFilterType.Game);
        assertEquals(18, Filter.selectByFilterType(AllProtosRefList.UserFilterType.Game).agetFrom);
        // One Filter row after reset shows the stored filter is replaced, not duplicated.
        assertEquals(1, new Select().from(Filter.class).execute().size());
    }
}
