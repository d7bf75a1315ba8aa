package unnamed;

import static org.junit.Assert.assertArrayEquals;

import com.galnenia.installer.InstallerSample;

import launcher.Phone;
import launcher.PhoneRunner;
import launcher.PhoneWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(PhoneRunner.class)
public class InstallerSampleTest {

    /** Started by the system, the installer's page posts the publisher's apps on the phone, their versions and codes. */
    @Test
    public void pagePostsThePublishersAppsOnThePhone() throws Exception {
        Phone.device();
        Robolectric.buildActivity(InstallerSample.class).setup();
        String[] load = PhoneWebView.nextLoad();
        String form = load[1];
        String expected = form.startsWith("PackageName=com.galnenia.celes_alpha,")
                ? "PackageName=com.galnenia.celes_alpha,com.galnenia.celes_alpha2&VersionName=1.0.3,2.1.0&VersionCode=103,210"
                : "PackageName=com.galnenia.celes_alpha2,com.galnenia.celes_alpha&VersionName=2.1.0,1.0.3&VersionCode=210,103";
        assertArrayEquals(new String[] { "http://test-portal.example/index?", expected }, load);
    }
}
