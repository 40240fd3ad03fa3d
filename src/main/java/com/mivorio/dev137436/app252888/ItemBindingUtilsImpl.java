package com.mivorio.dev137436.app252888;

/**
 * How the RSS list shows its items: the titles as plain text and the thumbnails loaded with Glide.
 */
public class ItemBindingUtilsImpl extends DefaultItemBindingUtils {
}
