/*
 * Builds a DeviceRepository on Robolectric's application and checks the screen values it reports
 * for a configured phone display. These are the resolution as height x width in pixels, the
 * density, the diagonal in inches at two decimals, and the device type PHONE.
 */
package com.eltenix.analytics.internal.platform.repository

import com.eltenix.analytics.internal.platform.repository.android.AndroidConstants
import com.eltenix.analytics.internal.platform.repository.android.AndroidContextAPI
import com.eltenix.analytics.internal.platform.repository.utils.ElteNixUdid
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class DeviceRepositoryTest {

    private fun deviceRepository() = DeviceRepository(
        AndroidConstants(),
        AndroidContextAPI(RuntimeEnvironment.getApplication()),
        ElteNixUdid()
    )

    @Test
    @Config(qualifiers = "w411dp-h891dp-420dpi")
    fun phoneScreen() {
        val repository = deviceRepository()
        // 411 x 891 dp at 2.625 give 1078 x 2338 px; 1078/420 and 2338/420 inches give 6.13.
        assertEquals("2338x1078", repository.getScreenResolution())
        assertEquals(420, repository.getScreenDPI())
        // A delta of 0.0 means the repository must round the diagonal to 6.13 itself.
        assertEquals(6.13, repository.getScreenInches(), 0.0)
        assertEquals(DeviceType.PHONE.type, repository.getDeviceType())
    }
}
