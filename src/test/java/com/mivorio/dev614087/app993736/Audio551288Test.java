package com.mivorio.dev614087.app993736;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio551288Test {

    @Test
    public void opensWithItsTitleAndListsItsTracks() {
        ScreenHost<Audio551288> host = new ScreenHost<Audio551288>(Audio551288.class);
        assertEquals("Tones and radio", host.screen().getSupportActionBar().getTitle().toString());
        assertEquals("A tone, C tone, E tone (remote), Test radio", host.rows());
        assertTrue(host.app.getFileStreamPath("Audio551288_playlist.json").exists());
    }
}
