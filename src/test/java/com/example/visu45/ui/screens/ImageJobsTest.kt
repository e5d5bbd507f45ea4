/*
 * Jobs 5 and 6 through MainActivity: the background and centre logo pickers, their copies in
 * filesDir, the sampled decode, the failed-decode toasts (the last image no longer shown), the clear
 * buttons and the restore by a new view model.
 */
package com.example.visu45.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.visu45.MainActivity
import com.example.visu45.audio.AudioFixtures
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h2000dp")
class ImageJobsTest {
    /**
     * Launches MainActivity before each test; the picker buttons and clear buttons are reached
     * through its screens.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Same instance the activity's screens use, so picks made through the UI show up in its
     * bitmaps and config.
     */
    private val vm get() = ViewModelProvider(rule.activity)[StudioViewModel::class.java]
    /** The view model's own application: the factory keeps the first one for the whole run. */
    private val bgFile get() = File(vm.appContext.filesDir, "persistent_bg.png")
    /**
     * The persisted copy of the centre logo, beside the background copy in the same filesDir.
     */
    private val logoFile get() = File(vm.appContext.filesDir, "persistent_logo.png")

    /** The preview animates on every frame, so the clock is stepped by hand. */
    @Before fun stopClock() {
        rule.mainClock.autoAdvance = false
        settle()
    }

    private fun settle() {
        // Advances the paused compose clock, then runs everything queued on the main looper so
        // posted results and toasts are delivered.
        rule.mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitFor(condition: () -> Boolean) {
        // Polls up to 300 times, sleeping 20 ms of real time and settling between checks, about
        // six seconds in all, then fails the test.
        repeat(300) { if (condition()) return; Thread.sleep(20); settle() }
        fail("condition not met")
    }

    /**
     * Writes a PNG of one fill colour at the given size into cacheDir and returns its file Uri, so
     * each pick reads a real image of known size.
     */
    private fun png(name: String, width: Int, height: Int) = Uri.fromFile(File(rule.activity.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    })

    /** Taps the picker button and answers the system picker with the given file. */
    private fun pick(button: String, uri: Uri) {
        rule.onNodeWithText(button).performClick()
        settle()
        AudioFixtures.answerPicker(rule.activity, uri)
        settle()
    }

    @Test fun backgroundPickIsCopiedSampledShownAndCleared() {
        // A 3000 by 1000 source comes back decoded at half size, 1500 by 500.
        pick("🖼️ BG Resim", png("wide.png", 3000, 1000))
        waitFor { vm.bgBitmap.value != null }
        assertEquals(1500 to 500, vm.bgBitmap.value!!.width to vm.bgBitmap.value!!.height)
        // Config points at the copy in filesDir, not at the picked file in cacheDir.
        assertEquals(Uri.fromFile(bgFile), vm.config.value.bgImageUri)
        assertTrue(bgFile.length() > 0)
        // Only one clear button exists while only the background is set; onNodeWithText would fail
        // if there were two.
        rule.onNodeWithText("❌").performClick()
        waitFor { vm.bgBitmap.value == null }
        assertFalse(bgFile.exists())
        assertNull(vm.config.value.bgImageUri)
    }

    @Test fun logoPickIsShownRestoredByANewViewModelAndCleared() {
        // A 2400 px square logo comes back 600 px wide, a quarter of its side.
        pick("🖼️ Merkez Logo", png("logo.png", 2400, 2400))
        waitFor { vm.centerBitmap.value != null }
        assertEquals(600, vm.centerBitmap.value!!.width)
        // A second view model on the same application restores the bitmap and the copy's Uri
        // without a new pick, and leaves the file in place for the clear below.
        val restarted = StudioViewModel(vm.getApplication())
        waitFor { restarted.centerBitmap.value != null }
        assertEquals(Uri.fromFile(logoFile), restarted.config.value.centerImageUri)
        rule.onNodeWithText("❌").performClick()
        waitFor { vm.centerBitmap.value == null }
        assertFalse(logoFile.exists())
        assertNull(vm.config.value.centerImageUri)
    }

    @Test fun aFileThatIsNoImageShowsItsToastAndNoLongerTheLastImage() {
        // Both slots are filled first, so the failed picks can be seen to remove an image that is
        // already shown.
        pick("🖼️ BG Resim", png("last.png", 90, 160))
        pick("🖼️ Merkez Logo", png("lastLogo.png", 90, 90))
        waitFor { vm.bgBitmap.value != null && vm.centerBitmap.value != null }
        val text = Uri.fromFile(File(rule.activity.cacheDir, "note.txt").apply { writeText("not an image") })
        // The same text file serves both pickers, and each failed decode raises its own toast
        // text.
        pick("🖼️ BG Resim", text)
        waitFor { ShadowToast.getTextOfLatestToast() == "Arka plan görseli okunamadı." }
        pick("🖼️ Merkez Logo", text)
        waitFor { ShadowToast.getTextOfLatestToast() == "Merkez görseli okunamadı." }
        // Passes only when both the background and the logo bitmaps are null.
        assertNull(vm.bgBitmap.value ?: vm.centerBitmap.value)
        // The earlier successful picks left copies in filesDir; deleting them keeps a later view
        // model from restoring these images.
        bgFile.delete()
        logoFile.delete()
    }
}
