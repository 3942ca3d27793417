package androidx.core.content;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import java.io.File;

/**
 * Stand-in for androidx.core's FileProvider, which no registry these machines reach serves. It
 * names a file by a content URI under the given authority, the file's path following it, once a
 * provider in the manifest declares that authority with its FILE_PROVIDER_PATHS meta-data.
 */
public class FileProvider {

    public static Uri getUriForFile(Context context, String authority, File file) {
        ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null || info.loadXmlMetaData(context.getPackageManager(), "android.support.FILE_PROVIDER_PATHS") == null) {
            throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        }
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(file.getAbsolutePath(), "/")).build();
    }
}
