// Stand-in for the native code of FTBtKeyNativeApi in the closed library libft_ePayPOSNDK.so (bound by Robolectric).
package stubs.pos600;

import com.zenlevex.bluetooth.epaypos.FTBtKeyNativeApi;
import com.zenlevex.epaypos.sdk.natives.FTPosNatives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Judges the replies that RecvDataFuture collects by the frames the FTPosNatives stand-in sends and
 * reads. Needs FTBtKeyNativeApi's package in instrumentedPackages (robolectric.properties).
 */
@Implements(FTBtKeyNativeApi.class)
public class ShadowFTBtKeyNativeApi {

    @Implementation
    protected static int native_dataAnalyzer(byte[] buffer, int size) {
        return FTPosNatives.analyzeReply(buffer, size);
    }
}
