/*
 * Declares no fields or methods, so its instances carry no state.
 */
package com.alvavia.unifi.view.utility;

public class ImageTextItemViewHolder {
}
