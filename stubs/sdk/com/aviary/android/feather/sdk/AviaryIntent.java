/*
 * Stand-in for the Aviary photo editor SDK, which no registry serves and whose editor would outgrow
 * its callers. It only builds the Intent that ShareActivity starts: an action of its own carrying
 * the image to edit as data and the Uri to write the result to. The host answers that Intent
 * (RESULT_OK with the output Uri as data); no editing happens here.
 */
package com.aviary.android.feather.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class AviaryIntent {
    /** Action of the editor activity */
    public static final String ACTION_EDIT = "com.aviary.android.feather.sdk.EDIT";

    public static class Builder {
        private final Intent intent = new Intent(ACTION_EDIT);

        public Builder(Context context) {
        }

        /** @param data image to edit */
        public Builder setData(Uri data) {
            intent.setData(data);
            return this;
        }

        /** @param output where the edited image is written */
        public Builder withOutput(Uri output) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            return this;
        }

        public Intent build() {
            return intent;
        }
    }
}
