/*
 * Loads a binary tile map and draws the part of it that is visible through a movable view window.
 * load reads the size in 24 px tiles, tileset names, up to two layers, entity records (passed on
 * to entities), and object entries, then loads each named tileset. The map size in pixels is
 * stored in posX/posY, and setViewPosition clamps the view to it. paint draws the visible cells of
 * each layer in passes ordered by tile width and reports each pass to listener, while updateTiles
 * advances animated tiles over time. entities must be set before load, and listener must be set
 * before paint.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap extends Position {
	// --- FIELDS -------------------------------------------------
	static String currentDir;		// current dir
	public String mapName;			// map name
	
	private int columns;			// columns count (24px)
	private int rows;				// rows count (24px)
	public int viewX;
	public int viewY;
	private int viewWidth;
	private int viewHeight;
	
	private Tileset[] tilesets;
	private Layer[] layers;
	private ResourceEntry[] objects;
	private MapApiHandler listener;
	public MapApiHandler entities;
	public static Object cache;
	
    private InputStream stream;
	
	/**
	 * After load this is always 2, though either slot may be null.
	 */
	public final int getLayerCount() {
		return layers.length;
	}
	
	// --- PUBLIC API ---------------------------------------------
	public final boolean load(String fileName) {
		{
			// For "/maps/town.ini", mSlash is 5, so currentDir is "/maps" and mapName is "town".
			// Other names lose their last two characters, so "/maps/town.m" also gives "town". A
			// slash at index 0 or no slash at all leaves currentDir empty.
			int mSlash = fileName.lastIndexOf('/');
			currentDir = null;
			if (mSlash < 1) {
				currentDir = "";
			} else {
				currentDir = fileName.substring(0, mSlash);
			}
			mapName = fileName.substring(mSlash + 1, fileName.length() - (fileName.endsWith(".ini") ? 4 : 2));

System.out.println("name =" + this.mapName);
		}
		
		// an .ini path is mapped to the matching .m map file
		if(fileName.endsWith(".ini")){
			// Trace for "/maps/town.ini": the second slash is at 5, so first is "/maps" and the
			// rest is "/town.ini". Taking from its last slash and dropping ".ini" gives
			// "/maps/town", and then "/maps/town.m". For "/town.ini" there is no second slash,
			// giving "/town.m".
			String first ="";
			int l;int i = fileName.indexOf('/', 1);
			if (i!= -1) {
				first = fileName.substring(0, i);
				fileName = fileName.substring(i, fileName.length());
			} 
			if ((l = fileName.lastIndexOf('/')) != -1) {
				fileName = (first + 
				   	fileName.substring(l, fileName.length() - 4)).trim();
			} else {
				fileName = first;
			}
			fileName += ".m";
		}
		
		// "a".getClass() is String.class, so an absolute path resolves from the classpath root.
		stream = "a".getClass().getResourceAsStream(fileName);

		try{
		
			columns	= GameUtil.readShort(stream,1);
			rows	= GameUtil.readShort(stream,1);
			
			int tilesConut = GameUtil.readShort(stream,1);
System.out.println("tilesConut = " + tilesConut);
			String[] tilesetNames = new String[tilesConut];
			for(int i = 0 ; i < tilesConut ; i++){
				tilesetNames[i] = GameUtil.readString(stream,0);
			}
			
			// ****************************************
			// LAYERS
			// ****************************************
			layers = new Layer[0x02];
			for (int i = 0; i < 2; i++) {
				int mLayerState = GameUtil.readUnsignedByte(stream);
				if (mLayerState == 1) {
					layers[i] = Layer.read(stream);
				}
			}
			
			// ****************************************
			// ENTITIES
			// ****************************************
			int entitiesNum = GameUtil.readShort(stream,1);
			for (int i = 0; i < entitiesNum; i++) {
				int delta = GameUtil.readUnsignedByte(stream);
				int type = GameUtil.readUnsignedByte(stream);
				int x = GameUtil.readShort(stream,1);
				int y = GameUtil.readShort(stream,1);
				String name = GameUtil.readString(stream,0);
				int value = GameUtil.readInt(stream,1);
				entities.addEntity(delta, type, x, y, name, value);
			}
			
			// ****************************************
			// OBJECTS, TILESETS
			// ****************************************
			this.objects = ResourceEntry.readEntries(stream);
			
			this.tilesets = new Tileset[ tilesetNames.length ];
			for (int i = 0; i < tilesetNames.length; i++) {
				// The name is appended directly to "/tilesets".
				this.tilesets[i] = Tileset.load("/tilesets" + tilesetNames[i]);
				if (this.tilesets[i] == null) {
					Log.log("不能加载图块集:" + fileName + "," + 
							"" + "/tilesets" + tilesetNames[i]
					);
					stream.close();
					return false;
				}
			}
			stream.close();
			stream = null;
		}catch (IOException e) {
			e.printStackTrace();
			try {
				stream.close();
			} catch (IOException ignored) {
			}
		}
		// Pixel size is tiles × 24, so 100 columns give 2400 px. setViewPosition and paint rely on
		// these values.
		this.posX = (short) (columns * 24);
		this.posY = (short) (rows * 24);
		return true;
	}
	
	// advances the animation frame of every animated tile whose delay has run out
	public final void updateTiles() {
		if (tilesets == null) {
			return;
		}
		Tileset tileset;
		for (int t=0; t < tilesets.length ; t++) {
			tileset = tilesets[t];
			for (int j=0; j < tileset.tiles.length; j++) {
				PackedArray animated;
				if ((animated = tileset.tiles[j]).getLength() == 0) {
					continue;
				}
				animated = tileset.tiles[j];
				if (animated.offset == -1l) {
					animated.index = 0;
					int tiles[] = {
						animated.getHigh(), // id
						animated.getLow()   // offset
					};
					animated.offset = tiles[1] + GameUtil.getTimeMillis();
					tileset.frames[j] = tiles[0];
				} else {
					if (GameUtil.getTimeMillis() >= animated.offset) {
						animated.index = (animated.index + 1) 
							% animated.getLength();
						
						int tiles2[] = {
							animated.getHigh(), // id
							animated.getLow()   // offset
						};
						animated.offset = tiles2[1]+ GameUtil.getTimeMillis();
						tileset.frames[j] = tiles2[0];
					}
				}
			}
		}
	}
	
	// draws the visible tiles of every layer, in passes of increasing tile width
	public final void paint(Graphics g) {
		ResourceLoader.loading = false;
		int mTranslate;
		// center a map that is smaller than the screen
		if (this.getPosX() < Screen2.screenWidth || this.getPosY() < Screen2.screenHeight) {
			g.setColor(0x0);
			g.fillRect(0x0, 0x0, Screen2.screenWidth, Screen2.screenHeight);
			// A map narrower than the screen is shifted right by half the difference. For example,
			// a 240 px screen and a 192 px map give 24 px. The same amount is taken back at the
			// end of paint.
			if (this.getPosX() < Screen2.screenWidth) {
				g.translate((Screen2.screenWidth - this.getPosX()) >> 0x1, 
					0x0
				);	// x / 2
			}
			if (this.getPosY() < Screen2.screenHeight) {
				g.translate(0x0, 
					(Screen2.screenHeight - this.getPosY()) >> 0x1
				);	// y / 2
			}
		}
		
		MapApiHandler mListener;
		int mCurTilesSetId, mTileId, mTileBuffer, mTransform;
		int mDrawX, mDrawY, mNextTileWidth;
		int mDrawTileWidth = 0;
		Layer layer;
		Tileset tileset;
		PackedArray animated;
		
		mListener = this.listener;
		// Tile range covered by the view, including partly visible edge tiles. For example, viewX
		// 50 and viewWidth 240 give columns 2 to 12, which are then clamped to 0..columns-1.
		int wl = this.viewX / 24;
		int hl = this.viewY / 24;
		int wr = (this.viewX + this.viewWidth ) / 24; 
		int hr = (this.viewY + this.viewHeight) / 24;
		// clamp
		int x1 = Math.max(0x0, wl);
		x1 = Math.min(this.columns - 0x1, x1);
		wr = Math.max(0x0, wr);
		wr = Math.min(this.columns - 0x1, wr);
		int y1 = Math.max(0x0, hl);
		y1 = Math.min(this.rows - 0x1, y1);
		hr = Math.max(0x00, hr);
		hr = Math.min(this.rows - 0x01, hr);

		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();
			
		// Screen position of the first visible tile. For example, viewX 50 with column 2 gives 48
		// - 50 = -2, so that tile is partly hidden.
		int xDraw = 0 + x1 * 24 - this.viewX;
		int yDraw = 0 + y1 * 24 - this.viewY;
			
		g.clipRect(
			0,
			0,
			this.viewWidth,
			this.viewHeight
		);
			
		// layer 0
		if (this.layers != null && (layer = this.getLayer(0)) != null) {
			// Each pass draws only tiles whose width equals mDrawTileWidth, starting at 0, and
			// remembers the smallest larger width for the next pass. With widths 24 and 48, the
			// passes find 24, then draw 24, then draw 48 and stop, so wider tiles end up on top of
			// narrower ones.
			do { mNextTileWidth = 0 - 1;
				mDrawX = xDraw;
				mDrawY = yDraw;
				for (int row = y1; row <= hr; row++) {
					for (int col = x1; col <= wr; col++) {
						mTileBuffer = layer.getValue(col, row);
						// Cell layout: bits 12-15 are the tileset number + 1 (0 means empty), bits
						// 9-11 the transform, and bits 0-8 the tile id + 1. For example, 0x1A05
						// gives tileset 0, transform 5 and tile 4.
						if ((mCurTilesSetId = (mTileBuffer >> 12) & 0xF) != 0
								&& (tileset = this.getTileset(mCurTilesSetId - 0x1)) != null) {
							mTileId = ((mTileBuffer      ) & 0x1FF) - 0x1;
							mTransform = mTileBuffer >> 9 & 7;
							animated = tileset.getTile(mTileId);
							if (animated != null) {
								int mWidth;
								if ((mWidth = animated.getWidth()) == mDrawTileWidth) {
									tileset.draw(
										g,
										mDrawX, mDrawY, 
										mTileId, 
										mTransform
									);
								} else if (mWidth > mDrawTileWidth) {
									if (mNextTileWidth == - 0x1 || mNextTileWidth > mWidth) {
										mNextTileWidth = mWidth;
									}
								}
							}
						}
						mDrawX += layer.stepX;
					}
					// Rows advance by the layer's step size, and X returns to the first visible
					// column.
					mDrawY += layer.stepY;
					mDrawX = xDraw;
				}
				mDrawTileWidth = mNextTileWidth;
			} while (mNextTileWidth != - 1);
		}
		
		// layers 1..getLayerCount() - 1, the listener is told before each pass and after each layer
		mDrawTileWidth = 0;
		if (this.layers != null) {
			for (int mLayer = 1; mLayer < this.layers.length; mLayer++) {
				layer = this.getLayer(mLayer);
				int mPrevTileWidth = -1;
				if (layer != null) {
					do {
						if (mListener != null) {
							// Each call passes the layer, the width drawn in the previous pass (-1
							// before the first) and the width about to be drawn.
							mListener.onDrawLayer(g, mLayer, mPrevTileWidth, mDrawTileWidth, this);
						}
						mNextTileWidth = 0 - 1;
						mDrawX = xDraw;
						mDrawY = yDraw;
						for (int row = y1; row <= hr; row++) {
							for (int col = x1; col <= wr; col++) {
								mTileBuffer = layer.getValue(col, row);
								if ((mCurTilesSetId = (mTileBuffer >> 12) & 0xF) != 0
										&& (tileset = this.getTileset(mCurTilesSetId - 0x1)) != null) {
									mTileId = ((mTileBuffer      ) & 0x1FF) - 0x1;
									mTransform = mTileBuffer >> 9 & 7;
									animated = tileset.getTile(mTileId);
									if (animated != null) {
										int mWidth;
										if ((mWidth = animated.getWidth()) == mDrawTileWidth) {
											tileset.draw(
												g,
												mDrawX, mDrawY, 
												mTileId, 
												mTransform
											);
										} else if (mWidth > mDrawTileWidth) {
											if (mNextTileWidth == - 0x1 || mNextTileWidth > mWidth) {
												mNextTileWidth = mWidth;
											}
										}
									}
								}
								mDrawX += layer.stepX;
							}
							mDrawY += layer.stepY;
							mDrawX = xDraw;
						}
						mPrevTileWidth = mDrawTileWidth;
						mDrawTileWidth = mNextTileWidth;
					} while (mNextTileWidth != - 1);
				}
				if (mListener != null) {
					// Called after every layer slot, even an empty one, with -1 as the next width.
					mListener.onDrawLayer(g, mLayer, mPrevTileWidth, -1, this);
				}
			}
		}
		// A final call with all -1 closes the frame. There is no null check here, so a listener
		// must be set.
		mListener.onDrawLayer(g, -1, -1, -1, this);
		
		// undo the centering translation
		if (this.getPosX() < Screen2.screenWidth) {
			mTranslate = Screen2.screenWidth - this.getPosX();
			g.translate(-(mTranslate >> 0x1), 0x0);
		}
		if (this.getPosY() < Screen2.screenHeight) {
			mTranslate = Screen2.screenHeight - this.getPosY();
			g.translate(0x0, -(mTranslate >> 0x1));
		}
	}
	
	/**
	 * Searches from the last entry backwards, so among entries at the same tile the later one
	 * wins. Returns null if none matches.
	 */
	public final ResourceEntry findObject(int x, int y) {
		for (int i = this.objects.length - 1; i >= 0x0; i--) {
			int safeIdx;
			ResourceEntry o = 
				(safeIdx = i) >= 0 && safeIdx <= this.objects.length
				? this.objects[i]
				: null;
			if (o.tileX == x) {
				if (o.tileY == y) {
					return o;
				}
			}
		}
		return null;
	}
	
	// --- GETTER -------------------------------------------------
	public final int getColumns() {
		return this.columns;
	}
	public final int getRows() {
		return this.rows;
	}
	
	// --- SETTER -------------------------------------------------
	public final void setListener(MapApiHandler mapHandler) {
		this.listener = mapHandler;
	}
	
	/**
	 * May return null for a slot whose flag byte in the file was not 1.
	 */
	public final Layer getLayer(int id) {
		if (id >= 0 && id <= this.layers.length) {
			return this.layers[id];
		} else {
			throw new IndexOutOfBoundsException();
		}
	}
	public final Tileset getTileset(int currentTileset) {
		// Returns null before load or for an index past the last tileset.
		if (this.tilesets == null || currentTileset > this.tilesets.length - 1) {
			return null;
		}
		return this.tilesets[currentTileset];
	}
	
	/**
	 * Decodes the cell at (col, row) with the same bit layout as paint. Returns null for an empty
	 * cell, a missing tileset or a zero tile field.
	 */
	public final PackedArray getTile(int id, int col, int row) {
		if (id >= 0 && id <= this.layers.length) {
			Layer layer = this.layers[id];
			int value = layer.getValue(col, row);
			int mTilesetId;
			if ((mTilesetId = ((value >> 12) & 0xF) - 1) >= 0) {
				Tileset mTileset;
				if ((mTileset = this.getTileset(mTilesetId)) == null) {
					return null;
				}
				int mTileId;
				value = layer.getValue(col, row);
				if ((mTileId = ((value) & 0x1FF) - 1) >= 0) {
					return mTileset.getTile(mTileId);
				}
			}
		} else {
			throw new IndexOutOfBoundsException();
		}
		return null;
	}
	
	public final void setViewPosition(int x, int y) {
		// Keeps the view inside the map. For example, a map 960 px wide with viewWidth 240 turns x
		// = 800 into 720. A view wider than the map stays at 0.
		if (x < 0) {
			this.viewX = 0;
		} else if (x + this.viewWidth > this.posX) {
			this.viewX = this.posX - this.viewWidth;
			if (this.viewX < 0) {
				this.viewX = 0;
			}
		} else {
			this.viewX = x;
		}
		if (y < 0) {
			this.viewY = 0;
		} else if (y + this.viewHeight > this.posY) {
			this.viewY = this.posY - this.viewHeight;
			if (this.viewY < 0) {
				this.viewY = 0;
			}
		} else {
			this.viewY = y;
		}
	}
	public final void setViewSize(int viewWidth, int viewHeight) {
		// Negative sizes become 0, which leaves paint an empty clip.
		if (viewWidth < 0) {
			this.viewWidth = 0;
		} else {
			this.viewWidth = viewWidth;
		}
		if (viewHeight < 0) {
			this.viewHeight = 0;
		} else {
			this.viewHeight = viewHeight;
		}
	}
	
	// --- COMPLEX MAP OPERATIONS ---------------------------------
	public final void scrollBy(int dX, int dY) {
		// Goes through setViewPosition, so scrolling stops at the map edges.
		this.setViewPosition(this.viewX + dX, this.viewY + dY);		
	}
	
	// --- GETTER VIEW AREA ---------------------------------------
	public final int getViewWidth() {
		return this.viewWidth;
	}
	public final int getViewHeight() {
		return this.viewHeight;
	}
	
	// --- TERMINATE ----------------------------------------------
	public final void release() {
		// Drops tileset images and map data, so load must run again before paint, updateTiles or
		// findObject.
		TileMap.cache = null;
		if (this.tilesets != null) {
			Tileset obj;
			int mTilesetLen = this.tilesets.length;
			for (int i=0; i<mTilesetLen; i++) {
				obj = this.tilesets[i];
				if (obj != null) {
					obj.image = null;
				}
			}
		}
		this.tilesets = null;
		this.layers = null;
		this.objects = null;
	}
}
