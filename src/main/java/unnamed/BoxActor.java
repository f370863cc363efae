package unnamed;

public final class BoxActor extends Actor2 implements ApiHandler {
	public int id;
	public String name;

	public BoxActor(int i) {
		id = i;
	}

	public final int getTypeId() {
		return id;
	}

	public final void callApi(ApiCall call, String s) {
		System.out.println((new StringBuffer()).append("Box callApi:").append(s).toString());
		if (s.equals("initKSpriteX")) {
			String s1 = call.getString();
			Sprite loaded = ResourceLoader.loadSprite(call.getString(), s1);
			sprite = loaded;
			if (attachment != null) {
				attachment.release(true);
				attachment = null;
			}
			setAction(0);
			MapApiHandler.addObject(this);
		} else if (s.equals("openRock")) {
			setCaller(call);
			setAction(1);
		}
	}
}
