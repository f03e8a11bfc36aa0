// Stand-in for the FN SDK's Unity bridge: sends callbacks to the game object named in Init.
package com.fnsdk.unity;

import com.unity3d.player.UnityPlayer;

public class AndroidCallbackUnity {
	private static final AndroidCallbackUnity instance = new AndroidCallbackUnity();
	private String gameObjectName;

	public static AndroidCallbackUnity getInstance() {
		return instance;
	}

	public void Init(String gameObjectName) {
		this.gameObjectName = gameObjectName;
	}

	public void Callback(String method, String message) {
		UnityPlayer.UnitySendMessage(gameObjectName, method, message);
	}
}
