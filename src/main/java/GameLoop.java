/**
 * Constructing it only asks the midlet to show the game, via showGame.
 */
public class GameLoop {
	public GameLoop(Midlet midlet, GameCanvas canvas) {
		// 启动游戏线程并把画布放到屏幕上
		midlet.showGame();
	}
}
