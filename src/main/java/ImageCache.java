/**
 * Reference-counted cache of ImageSet objects held in three parallel slot arrays, 25 slots by
 * default. getImageByKey returns the cached image for a key and bumps its count, or loads one into
 * the first empty slot and throws when none is free; getImage uses the path as the key.
 * releaseImage frees a slot when its count reaches zero, and clear empties every slot regardless
 * of counts. Loading one path under two keys gives two separate images.
 */
public final class ImageCache {
   private String[] keys;

   private int[] useCounts;

   private ImageSet[] images;

   public ImageCache() {
      this(25);
   }

   private ImageCache(int capacity) {
      this.keys = new String[capacity];
      this.useCounts = new int[capacity];
      this.images = new ImageSet[capacity];
   }

   public final ImageSet getImage(String path) throws Exception {
      return this.getImageByKey(path, path);
   }

   public final ImageSet getImageByKey(String path, String key) throws Exception {
      int candidate;

      int slot;
      for (slot = 0; slot < this.images.length; ++slot) {
         if (this.keys[slot] != null && this.keys[slot].equals(key)) {
            ++this.useCounts[slot];
            return this.images[slot];
         }
      }

      slot = -1;

      for (candidate = 0; candidate < this.images.length; ++candidate) {
         if (this.images[candidate] == null) {
            slot = candidate;
            break;
         }
      }

      if (slot < 0) {
         throw new Exception("Images holder is full.");
      } else {
         this.images[slot] = new ImageSet(path);
         this.keys[slot] = key;
         this.useCounts[slot] = 1;
         return this.images[slot];
      }
   }

   public final void releaseImage(ImageSet image) {
      int index = this.images.length;

      while (--index >= 0) {
         // Matches by identity, so an image not held here changes nothing.
         if (this.images[index] == image && --this.useCounts[index] == 0) {
            this.keys[index] = null;
            this.images[index] = null;
         }
      }

   }

   public final void clear() {
      int index = this.images.length;

      while (true) {
         --index;
         if (index < 0) {
            return;
         }

         this.images[index] = null;
         this.keys[index] = null;
         this.useCounts[index] = 0;
      }
   }
}
