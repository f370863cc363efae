/*
 * Box actor driven by script calls. It keeps the caller of 'openRock' and sets that caller running
 * again on the next 'initKSpriteX'.
 */
package unnamed;

public final class BoxActor extends Actor2 implements ApiHandler {
	public int id;
	public String name;
	public ApiCall waitingCall;

	public BoxActor(int i) {
		id = i;
	}

	public final int getTypeId() {
		return id;
	}

	public final void callApi(ApiCall call, String api) {
		System.out.println((new StringBuffer()).append("Box callApi:").append(api).toString());
		if (api.equals("initKSpriteX")) {
			// Script arguments arrive as the image path, then the sprite path; loadSprite takes
			// them in the opposite order.
			String imagePath = call.readString();
			sprite = ResourceLoader.loadSprite(call.readString(), imagePath);
			if (waitingCall != null) {
				waitingCall.setRunning(true);
				waitingCall = null;
			}
			setFrame(0);
			MapApiHandler.addBox(this);
		} else if (api.equals("openRock")) {
			waitingCall = call;
			setFrame(1);
		}
	}
}
