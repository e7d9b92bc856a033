/*
 * Contract for items that build their own album-style list row.
 */
package com.garvetro.backspin.models;

import android.app.Activity;
import android.view.View;

public interface Listable {
    View getAlbumView(View convertView, final Activity activity, boolean collapsable);
}
