/*
 * Static helpers that build screens, scripts, configs, images, sprites and tile maps from resource
 * names. Sprites can be loaded fresh or through a shared cache keyed by name, whose entries act as
 * templates that are copied on each hit and given a freshly loaded image. Most loaders catch their
 * own exceptions and still return an object, which may be only partly set up.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {

	public static boolean soundEnabled = true;
	public static boolean debugMode;
	public static boolean testMode;
	// read by MapApiHandler, never set; written by TileMap while a map loads
	public static boolean strict, loading;

	public static ShopScreen screen;

	public static Hashtable spriteCache = new Hashtable();

	public static void initScreens()
	{
		screen = new ShopScreen();
		ShopScreen.imgSay = loadImage(ShopScreen.imgSay, "/ui/say.png");
	}

	public static ApiCall loadScript(String id,
			final ApiHandler controller) {
		return BeginMidlet.loadScript(id, controller);
	}

	public static Config loadConfig(String name)
	{
		Config config = new Config();
		config.loadFile("" + name);
		return config;
	}

	public static InputStream openResource(String name) {
		return name.getClass().getResourceAsStream("" + name);
	}

	/**
	 * An image is created only when oldImg is null, so a given image comes back unchanged; a
	 * failed load returns null.
	 */
	public static Image loadImage(Image oldImg, String name) {
		System.out.println("name=" + name);
		if (oldImg == null) {
			try {
				oldImg = Image.createImage("" + (name));
			} catch (Exception ex) {
				ex.printStackTrace();
				System.out.println("error = " + ex.toString());
			}
		}
		return oldImg;
	}

	/**
	 * The Sprite is returned even when load throws, left as new Sprite(0, 0) made it.
	 */
	public static Sprite createSprite(String name, Image img) {
		Sprite s = new Sprite(0, 0);
		try {
			s.load(name, img);
		} catch (Exception e) {
			Log.log("Resource getKSprite wrong sprite : " + name);
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * A null input gives null; otherwise a new Sprite is built from the given one.
	 */
	public static Sprite cloneSprite(final Sprite sprite) {
		Sprite s = null;
		if (sprite != null) {
			s = new Sprite(sprite);
		}
		return s;
	}

	public static Sprite getOrCreateSprite(Sprite sprite, final String key,
			final String path) {
		if (sprite == null) {
			return loadSprite(key, path);
		}
		return sprite;
	}

	// the cache is dropped when free memory runs low
	public static Sprite loadSprite(String key, String path) {
		// The threshold is 50 * 1024 = 51200 bytes of free heap.
		if (Runtime.getRuntime().freeMemory() < 50 * 1024) {
			spriteCache.clear();
		}
		Sprite newSprite = null;
		// A hit returns a new Sprite built from the cached one with the image from path; a miss
		// caches the very object it returns.
		if (spriteCache.containsKey(key)) {
			System.out.println("sprite  " + key);
			newSprite = new Sprite(
					(Sprite) spriteCache.get(key));
			newSprite.setImage(MapApiHandler.loadImage(path));
		} else {
			try {
				newSprite = new Sprite(0, 0);
				newSprite.load(key, MapApiHandler.loadImage(path));
				spriteCache.put(key, newSprite);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return newSprite;
	}

	public static void evictSprite(Sprite sprite) {
		// Hashtable.contains tests values, so the sprite is removed by its key only when that
		// exact object is cached.
		if (spriteCache.contains(sprite)) {
			spriteCache.remove(sprite.key);
		}
	}

	public static TileMap loadTileMap(String name, MapApiHandler listener,
			MapApiHandler entitiesHandler)
	{
		TileMap box = new TileMap();
		try {
			// The listener and entities are set before load so that both are in place while the
			// map loads; a failure still returns the box.
			box.setListener(listener);
			box.entities = entitiesHandler;
			box.load(name);
		} catch (Exception e) {
			Log.log("Resource getKBGX wrong:" + name);
			e.printStackTrace();
		}
		return box;
	}
}
