// A map object or actor. The first fields come from the map record (TileMap.readObjects);
// the others are set while the game runs.
public final class Hud {

	// from the map record
	public byte kind;
	public short spriteId;
	public short posX, posY;
	public byte flags;
	public byte solid;
	public byte state;
	public byte group;
	public short tag;
	public byte extra;
	public boolean highlighted;

	// at run time
	public int id;
	public Tile sprite;
	public int fixedX, fixedY;
	public int targetFixedX, targetFixedY;
	public byte facing;
	public int speed;
	public int timer;

	// a sprite of this object's Tile template
	public final Tile createSprite() {
		return new Tile(spriteId);
	}
}
