/*
 * Stores TimeZoneItem rows in SQLite through the DAO that Ndao.getBaseDao returns for that class,
 * and reads them back. Before each test an SQLiteOpenHelper with empty create and upgrade hooks
 * opens "ndao-test.db", and the table is made only by dao.createTable. The tests cover insert,
 * query, a unique timezone column that keeps the first of two repeats, update and delete, and
 * offset text such as "+01:00" read back as seconds. A class with no table mapping gets no DAO.
 */
package com.evdavel.ndao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cydedex.data.TimeZoneItem;
import com.evdavel.ndao.dao.BaseDao;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Time-zone items stored in SQLite through the DAO that Ndao finds for the model, and read back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NdaoTest {
    /**
     * Rebuilt before each test on the same helper that created its table.
     */
    private BaseDao<TimeZoneItem> dao;

    @Before
    public void openTable() {
        // The hooks do nothing, so the schema comes only from the DAO.
        SQLiteOpenHelper helper = new SQLiteOpenHelper(RuntimeEnvironment.getApplication(), "ndao-test.db", null, 1) {
            @Override public void onCreate(SQLiteDatabase db) { }
            @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
        };
        dao = Ndao.getBaseDao(TimeZoneItem.class, helper);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Creates the table from the model's mapping; the database handle is closed right after.
        dao.createTable(db);
        db.close();
    }

    private static TimeZoneItem zone(String name, String offset) {
        TimeZoneItem item = new TimeZoneItem();
        item.setTimezone(name);
        item.setOffset(offset);
        return item;
    }

    @Test
    public void storesAndReadsBack() {
        assertTrue(dao.insertItem(zone("Europe/Paris", "+01:00")));
        TimeZoneItem read = dao.queryItem("timezone=?", new String[]{"Europe/Paris"}, null);
        assertEquals("+01:00", read.getOffset());
        // "+01:00" is one hour, 3600 seconds.
        assertEquals(3600, read.getOffsetSeconds());
    }

    @Test
    public void uniqueColumnSkipsRepeatsAndUpdatesAndDeletes() {
        List<TimeZoneItem> items = Arrays.asList(zone("Asia/Tokyo", "+09:00"), zone("Asia/Tokyo", "+10:00"), zone("UTC", "+00:00"));
        // The two Tokyo items share the unique timezone value, so only one is kept, plus UTC: two
        // rows.
        dao.insertAllItems(items);
        assertEquals(2, dao.queryItems().size());
        // The first repeat wins: "+09:00" stays, "+10:00" is dropped.
        assertEquals("+09:00", dao.queryItem("timezone=?", new String[]{"Asia/Tokyo"}, null).getOffset());

        dao.updateItem(zone("Asia/Tokyo", "+09:30"));
        // "+09:30" gives 9 × 3600 + 30 × 60 = 34200 seconds, so the update matched the row by
        // timezone.
        assertEquals(34200, dao.queryItem("timezone=?", new String[]{"Asia/Tokyo"}, null).getOffsetSeconds());

        // The row is matched by timezone; the null offset does not stop the delete.
        dao.deleteItem(zone("UTC", null));
        assertNull(dao.queryItem("timezone=?", new String[]{"UTC"}, null));
        assertEquals(1, dao.queryItems().size());
    }

    @Test
    public void classWithoutTableHasNoDao() {
        // String has no table mapping, so null comes back; no helper is needed for that.
        assertNull(Ndao.getBaseDao(String.class, null));
    }
}
