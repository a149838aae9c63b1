/* Stand-in for Chatkit (not served): loads a picture into a view, for avatars and images. */
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(ImageView imageView, String url);
}
