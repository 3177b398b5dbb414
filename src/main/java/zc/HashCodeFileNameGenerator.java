package zc;

import imagecache.FileNameGenerator;

/** Disk cache file names for the image loader's configuration: the URI's hash code. */
public class HashCodeFileNameGenerator extends FileNameGenerator {
}
