/*
 * Tests of SQLiteHandler on cities and routes built from JSON. A route written and read back keeps
 * its fields, with points and vignettes sorted by index. update() with a list of cities or routes
 * inserts unknown ids, replaces rows whose updated_at is later, keeps rows whose updated_at is
 * equal or earlier, and deletes absent rows along with their children and offline files. Deleting
 * a content or a city removes its rows and files. Each test starts with city 1 inserted, and
 * offline() flags route 1's files and creates them empty.
 */
package com.dordanor.geapp.helper;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;

import com.dordanor.geapp.model.City;
import com.dordanor.geapp.model.Point;
import com.dordanor.geapp.model.Route;
import com.dordanor.geapp.model.Vignette;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SQLiteHandlerTest {
    /**
     * Three updated_at stamps a month apart. Each sent row is older than, equal to or newer than
     * the stored NOW.
     */
    private static final String OLD = "2016-01-01 10:00:00", NOW = "2016-02-01 10:00:00", NEW = "2016-03-01 10:00:00";

    /**
     * Points 11..14, stored with indexes 1, 2, 3, 0, holding: a text and an image; a comic whose vignettes 11..14
     * have indexes 1, 2, 3, 0; an audio; nothing
     */
    private static final String POINTS = point(11, 1,
            "{'id':111,'type':0,'name':'Story','data':'Long ago','extra':'/img/t.png'},"
            + "{'id':112,'type':1,'name':'Photo','data':'/img/i.png'}")
            + "," + point(12, 2, "{'id':121,'type':4,'name':'Comic','data':'/audio/c.mp3','vignettes':["
            + vignette(11, 1) + "," + vignette(12, 2) + "," + vignette(13, 3) + "," + vignette(14, 0) + "]}")
            + "," + point(13, 3, "{'id':131,'type':2,'name':'Sound','data':'/audio/a.mp3'}") + "," + point(14, 0, "");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned in setUp, so each test gets a new handler.
     */
    private SQLiteHandler db;

    @Before
    public void setUp() throws Exception {
        db = new SQLiteHandler(app);
        // City 1 has to exist because routes are inserted under a city id, as in insert(route, 1).
        assertTrue(db.insert(city(1, "Salamanca", NOW)));
    }

    @Test
    public void routeComesBackEqualWithPointsAndVignettesSortedByIndex() throws Exception {
        Route sent = route(1, "Walk", NOW, POINTS);
        assertTrue(db.insert(sent, 1));
        Route back = db.getRoute(1, true);

        // The indexes give point 14 index 0, then 11, 12 and 13, so that is the order read back.
        // Point [2] is 12, whose first content is comic 121, and its vignettes follow the same
        // index order.
        assertEquals("[14, 11, 12, 13]", ids(back.getPoints()));
        assertEquals("[14, 11, 12, 13]", ids(back.getPoints()[2].getContents()[0].getVignettes()));
        // fields() covers only the route's own values. The points are compared below.
        assertEquals(fields(sent), fields(back));
        // The sent arrays are sorted in place so both sides are in the same order. Marshalling the
        // whole tree means any value lost in the round trip changes the bytes.
        Arrays.sort(sent.getPoints(), (a, b) -> a.getIndex() - b.getIndex());
        Arrays.sort(sent.getPoints()[2].getContents()[0].getVignettes(), (a, b) -> a.getIndex() - b.getIndex());
        // every field of the points, their contents and vignettes
        assertArrayEquals(parcel(sent.getPoints()), parcel(back.getPoints()));
    }

    @Test
    public void citySyncInsertsUnknownUpdatesNewerAndDeletesGone() throws Exception {
        // The first sync adds cities 2, 3 and 9. Route 5 is then put under city 9.
        assertTrue(db.update(new City[] {city(1, "Salamanca", NOW), city(2, "Québec", NOW), city(3, "Ávila", NOW),
            city(9, "Toledo", NOW)}));
        assertTrue(db.insert(route(5, "Walk", NOW, ""), 9));

        // The second sync renames city 1, whose stamp is newer. Cities 2 and 3, with equal and
        // older stamps, keep their names. City 4 is added, and city 9, absent from the list, is
        // deleted along with its route 5.
        assertTrue(db.update(new City[] {city(1, "newer", NEW), city(2, "equal", NOW), city(3, "older", OLD),
            city(4, "León", NOW)}));
        assertEquals("newer", db.getCity(1).getName());
        assertEquals("Québec", db.getCity(2).getName());
        assertEquals("Ávila", db.getCity(3).getName());
        assertEquals("León", db.getCity(4).getName());
        assertNull(db.getCity(9));
        assertNull(db.getRoute(5, false));
    }

    @Test
    public void routeSyncInsertsUnknownUpdatesNewerAndDeletesGoneWithFiles() throws Exception {
        assertTrue(db.update(new Route[] {route(1, "Walk", NOW, POINTS), route(2, "Tour", NOW, ""),
            route(3, "Trip", NOW, ""), route(5, "Ride", NOW, "")}, 1));
        // Route 1's files are flagged and created on disk before route 1 drops out of the next
        // list.
        List<File> files = offline();

        assertTrue(db.update(new Route[] {route(2, "newer", NEW, ""), route(3, "equal", NOW, ""),
            route(5, "older", OLD, ""), route(4, "Hike", NOW, "")}, 1));
        assertEquals("newer", db.getRoute(2, false).getName());
        assertEquals("Trip", db.getRoute(3, false).getName());
        assertEquals("Ride", db.getRoute(5, false).getName());
        assertEquals("Hike", db.getRoute(4, false).getName());
        // Deleting route 1 also removes point 11, and the loop below checks that each of its
        // offline files is gone.
        assertNull(db.getRoute(1, false));
        assertNull(db.getPoint(11));
        for (File f : files)
            assertFalse(f.getName(), f.exists());
    }

    @Test
    public void deletesRemoveTheirRowsAndOfflineFiles() throws Exception {
        assertTrue(db.insert(route(1, "Walk", NOW, POINTS), 1));
        // List order follows offline(): index 0 is the route thumbnail, 1 is content 111's extra
        // and 2 is content 112's data.
        List<File> files = offline(); // thumbnail, text's extra, image's data, ...

        // Deleting the two contents must remove their own files but not the route thumbnail.
        assertTrue(db.delete(db.getContent(111)));
        assertTrue(db.delete(db.getContent(112)));
        assertNull(db.getContent(111));
        assertNull(db.getContent(112));
        assertFalse(files.get(1).exists());
        assertFalse(files.get(2).exists());
        assertTrue(files.get(0).exists());

        // Deleting the city removes, in turn, its route, points, contents and vignettes, and every
        // offline file.
        assertTrue(db.delete(db.getCity(1)));
        assertNull(db.getCity(1));
        assertNull(db.getRoute(1, false));
        assertNull(db.getPoint(12));
        assertNull(db.getContent(121));
        assertNull(db.getVignette(14));
        for (File f : files)
            assertFalse(f.getName(), f.exists());
    }

    /** Marks route 1's files offline as BackgroundDownloader does, and writes them */
    private List<File> offline() throws Exception {
        // The ids match those in POINTS. The file names are only required to match the files
        // created below.
        db.updateRouteImage(1, "thumb.png");
        db.setExtraOffline("extra_111.jpg", 111);
        db.setContentOffline("data_112.png", 112);
        db.setContentOffline("music_121.mp3", 121);
        db.setVignetteImageOffline("image_14.jpg", 14);
        db.setVignetteLocutionOffline("locution_14.mp3", 14);
        db.setContentOffline("data_131.mp3", 131);
        List<File> files = new ArrayList<>();
        for (String name : new String[] {"thumb.png", "extra_111.jpg", "data_112.png", "music_121.mp3", "image_14.jpg",
            "locution_14.mp3", "data_131.mp3"}) {
            File f = new File(app.getFilesDir(), name);
            // createNewFile() returns true only when the file did not exist, so a file left by an
            // earlier test fails the setup.
            assertTrue(f.createNewFile());
            files.add(f);
        }
        return files;
    }

    private static City city(int id, String name, String updatedAt) throws Exception {
        return new City(new JSONObject("{'id':" + id + ",'name':'" + name + "','latitude':40.96,'longitude':-5.66,"
                + "'radius':5000,'updated_at':'" + updatedAt + "','welcome_message':['Hi','Hola','Salut']}"), 0);
    }

    private static Route route(int id, String name, String updatedAt, String points) throws Exception {
        return new Route(new JSONObject("{'id':" + id + ",'name':'" + name + "','description':'Old town','price':1.5,"
                + "'ordered':true,'distance':2.5,'time':40,'type':3,'image':'/img/r.png','image_big':'/img/rb.png',"
                + "'updated_at':'" + updatedAt + "','points':[" + points + "]}"));
    }

    private static String point(int id, int index, String contents) {
        // Point 13 is the only invisible one, so the flag is checked both ways. Latitudes such as
        // 40.11 differ from point to point.
        return "{'id':" + id + ",'index':" + index + ",'name':'P" + id + "','latitude':40." + id
                + ",'longitude':-5." + id + ",'invisible':" + (id == 13) + ",'directions_forward':'F" + id
                + "','directions_backward':'B" + id + "','contents':[" + contents + "]}";
    }

    private static String vignette(int id, int index) {
        return "{'id':" + id + ",'index':" + index + ",'name':'V" + id + "','locution':'/audio/l" + id + ".mp3',"
                + "'image':'/img/v" + id + ".png'}";
    }

    private static List<Object> fields(Route r) {
        return Arrays.asList(r.getId(), r.getName(), r.getDescription(), r.getPrice(), r.isOrdered(), r.getDistance(),
                r.getTime(), r.getType(), r.getImageOnline(), r.getImageOffline(), r.getImageBig(), r.isImageOffline(),
                r.isRouteOffline(), r.getUpdated_at());
    }

    /**
     * The parcel is recycled after its bytes are copied out by marshall().
     */
    private static byte[] parcel(Parcelable[] items) {
        Parcel p = Parcel.obtain();
        p.writeParcelableArray(items, 0);
        byte[] bytes = p.marshall();
        p.recycle();
        return bytes;
    }

    /**
     * Handles only Point and Vignette arrays and returns, for example, "[14, 11, 12, 13]". Any
     * other element type would throw a ClassCastException.
     */
    private static String ids(Object[] items) {
        List<Integer> ids = new ArrayList<>();
        for (Object o : items)
            ids.add(o instanceof Point ? ((Point) o).getId() : ((Vignette) o).getId());
        return ids.toString();
    }
}
