/*
 * Drives Playlist directly, with no Android involved. A helper builds a list of asset items with a
 * chosen current index. Each test sets the repeatMode or order field and calls next with a reason,
 * or previous, then checks the resulting index and whether next reported a move.
 */
package com.evsania.kayaahmet.sarkilar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** What plays next: the repeat mode at a track's end, the user's next and previous, the shuffle order. */
public class PlaylistRulesTest {

    /**
     * current -1 gives a list with no current track, and size 0 gives an empty list.
     */
    private static Playlist playlist(int size, int current) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < size; i++) {
            items.add(new AudioItem(AudioItem.Type.ASSET, "t" + i + ".mp3", "T" + i, ""));
        }
        Playlist playlist = new Playlist(items);
        playlist.setCurrentIndex(current);
        return playlist;
    }

    @Test
    public void atATrackEndOffEndsAllTracksWrapsAndOneTrackRepeats() {
        Playlist playlist = playlist(3, 1);
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    /**
     * MANUAL moves on even under ONE_TRACK, and wraps even under OFF: 2 goes to 0, and previous
     * from 0 goes to 2.
     */
    @Test
    public void nextAndPreviousMoveOnInEveryModeAndGoRoundTheEnds() {
        Playlist playlist = playlist(3, 0);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(2);
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());

        // From -1, COMPLETED moves to 0; an empty list returns false and previous leaves it at -1.
        Playlist none = playlist(3, -1);
        assertTrue(none.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, none.getCurrentIndex());
        Playlist empty = playlist(0, -1);
        assertFalse(empty.next(Playlist.AdvanceReason.MANUAL));
        empty.previous();
        assertEquals(-1, empty.getCurrentIndex());
    }

    @Test
    public void shuffleStartsWithTheCurrentTrackAndPlaysEachOnceBeforeItEndsOrWraps() {
        boolean reordered = false;
        // The order is random, so 20 rounds are run. Each round must start at 3, visit all six
        // indices once, and then have next return false. reordered requires at least one round to
        // differ from plain order.
        for (int round = 0; round < 20; round++) {
            Playlist playlist = playlist(6, 3);
            playlist.order = Playlist.PlaylistOrder.SHUFFLE;
            playlist.shuffle();
            List<Integer> played = new ArrayList<Integer>();
            played.add(playlist.getCurrentIndex());
            while (playlist.next(Playlist.AdvanceReason.COMPLETED)) {
                played.add(playlist.getCurrentIndex());
            }
            assertEquals(3, (int) played.get(0));
            assertEquals(6, played.size());
            assertEquals(6, new HashSet<Integer>(played).size());
            reordered |= !played.subList(1, 6).equals(java.util.Arrays.asList(0, 1, 2, 4, 5));
            // previous follows the shuffle order back to the fifth played index, not to index
            // minus one. After next returns to the last, ALL_TRACKS wraps to the shuffle start, 3.
            playlist.previous();
            assertEquals(played.get(4), (Integer) playlist.getCurrentIndex());
            playlist.next(Playlist.AdvanceReason.MANUAL);
            playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
            assertEquals(3, playlist.getCurrentIndex());
        }
        assertTrue(reordered);
    }
}
