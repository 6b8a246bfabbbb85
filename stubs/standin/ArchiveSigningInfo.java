package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for android.content.pm.SigningInfo.getApkContentsSigners as Android has it. Robolectric's
 * own shadow answers only signers set through it (as the installed app's are), and so hid the
 * signers Android's package parser read from an APK archive; those come from the real object.
 */
@Implements(value = SigningInfo.class, minSdk = 28)
public class ArchiveSigningInfo extends ShadowSigningInfo {
    @RealObject private SigningInfo info;

    @Implementation
    @Override
    protected Signature[] getApkContentsSigners() {
        Signature[] set = super.getApkContentsSigners();
        return set != null ? set : reflector(Android.class, info).getApkContentsSigners();
    }

    @ForType(SigningInfo.class)
    interface Android {
        @Direct Signature[] getApkContentsSigners();
    }
}
