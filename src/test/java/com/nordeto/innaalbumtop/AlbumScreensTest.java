package com.nordeto.innaalbumtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import ads.AdBanner;

/** The six album screens, started as the launcher starts them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreensTest {
    private static final String TRACK_ONE = "http://localhost/album/track01.mp3";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            { Audio471013.class, "The first track", "The second track" },
            { Audio472452.class, "The first track", "The second track" },
            { Audio472455.class, TRACK_ONE, "http://localhost/album/track02.mp3" },
            { Audio472457.class, "track01.mp3", "track02.mp3" },
            { Audio472459.class, "The first track", "The second track" },
            { Audio472461.class, "/album/track01.mp3", "/album/track02.mp3" } });
    }

    private final Class<? extends Activity> screen;
    private final String lastLineOne;
    private final String lastLineTwo;

    public AlbumScreensTest(Class<? extends Activity> screen, String lastLineOne, String lastLineTwo) {
        this.screen = screen;
        this.lastLineOne = lastLineOne;
        this.lastLineTwo = lastLineTwo;
    }

    @Before
    public void reset() {
        Host.reset();
    }

    private Activity launch() {
        return launch(screen);
    }

    // Starts a screen as the launcher does, and runs the services that it starts
    static Activity launch(Class<? extends Activity> screen) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(RuntimeEnvironment.getApplication(), screen.getName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        Host.runStartedServices();
        return activity;
    }

    private static ViewGroup screenLayout(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (ViewGroup) content.getChildAt(0);
    }

    static List<String> titles(Activity activity) {
        ListView list = (ListView) screenLayout(activity).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add((String) list.getAdapter().getItem(i));
        return titles;
    }

    // Taps a track and returns what dialog 2 shows
    static String tapTrack(Activity activity, int position) {
        ListView list = (ListView) screenLayout(activity).getChildAt(0);
        list.performItemClick(null, position, position);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Host.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertNull(shadowOf(activity).getDialogById(AlbumActivity.DIALOG_GETTING_TRACK_INFO));
        Dialog info = ShadowDialog.getLatestDialog();
        info.dismiss();
        return shadowOf((AlertDialog) info).getMessage().toString();
    }

    @Test
    public void listsTheAlbumExpandedOnTheFirstStartAndLoadedOnTheNext() {
        List<String> launchers = new ArrayList<>();
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            launchers.add(info.activityInfo.name);
        }
        assertTrue(launchers.contains(screen.getName()));
        Activity first = launch();
        List<String> album = Arrays.asList("Track One", "Track Two", "Track Three");
        assertEquals(album, titles(first));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ListView list = (ListView) screenLayout(first).getChildAt(0);
        AdBanner banner = (AdBanner) screenLayout(first).getChildAt(1);
        assertEquals(3, list.getChildCount());
        assertEquals(banner.getMinimumHeight(), banner.getHeight());
        assertTrue(first.getFileStreamPath(screen.getSimpleName() + ".playlist").exists());

        List<Intent> loaded = new ArrayList<>();
        Host.listen(loaded, "com.nordeto.innaalbumtop." + screen.getSimpleName() + ".PlaylistManager.broadcast.",
            "PLAYLIST_LOADED");
        Activity next = launch();
        assertEquals(1, loaded.size());
        assertEquals(album, titles(next));
    }

    @Test
    public void showsTheTrackInfoTheTitleAloneOrAToast() {
        ShadowMediaMetadataRetriever.addMetadata(TRACK_ONE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(TRACK_ONE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(TRACK_ONE, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(
            "http://localhost/album/track03.mp3"), new IllegalArgumentException("unreadable"));
        Activity activity = launch();

        assertEquals("Track One\nArtist\nAlbum\nGenre\n" + lastLineOne, tapTrack(activity, 0));
        // No tag data: the item's own facts alone, not the last track's.
        assertEquals("Track Two\n" + lastLineTwo, tapTrack(activity, 1));

        ListView list = (ListView) screenLayout(activity).getChildAt(0);
        list.performItemClick(null, 2, 2);
        Host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(AlbumActivity.DIALOG_GETTING_TRACK_INFO));
    }

    @Test
    public void theBannerLoadsANewAdEachTimeTrackInfoShows() {
        Activity activity = launch();
        AdBanner banner = (AdBanner) screenLayout(activity).getChildAt(1);
        assertEquals(0, banner.getLoadCount());
        tapTrack(activity, 0);
        tapTrack(activity, 1);
        assertEquals(2, banner.getLoadCount());
    }
}
