package unnamed;

public final class BoxActor extends Actor2 implements ApiHandler {
	public int id;
	public String name;
	public ApiCall attachment;

	public BoxActor(int i) {
		id = i;
	}

	public final int getTypeId() {
		return id;
	}

	public final void callApi(ApiCall call, String s) {
		System.out.println((new StringBuffer()).append("Box callApi:").append(s).toString());
		if (s.equals("initKSpriteX")) {
			String s1 = call.readString();
			sprite = ResourceLoader.loadSprite(call.readString(), s1);
			if (attachment != null) {
				attachment.setRunning(true);
				attachment = null;
			}
			setFrame(0);
			MapApiHandler.addBox(this);
		} else if (s.equals("openRock")) {
			attachment = call;
			setFrame(1);
		}
	}
}
