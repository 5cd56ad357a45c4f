final public class AimSolver implements Renderable {

	// pocket the target ball is aimed at
	public static int aimPocket;

	// shot vector of the cue ball
	public static long vx;

	public static long vy;

	// ball that requires hitting by cue ball
	public static int aimBall;

	// position of the pocket aimed at
	public static long targetX;

	public static long targetY;

	/**
	 * Sets vx, vy to a vector of length 10 * GameCanvas.aimRadius pointing from the cue ball to the
	 * ghost-ball point. That point is the target ball's centre moved 1280 away from (x, y).
	 */
	private static void calculateDirection(long x, long y, Ball[] balls, int ball) {
		// aim at the point 1280 behind the ball, seen from the pocket
		long ballVectorX = x - balls[ball].x;
		long ballVectorY = y - balls[ball].y;
		// norm of direction
		long n_len = MathUtil.sqrt(ballVectorX * ballVectorX +
		  ballVectorY * ballVectorY);
		// target point
		System.out.println("n_len = " + n_len);
		// A zero n_len (ball on the target point) or NNorm (cue ball on the ghost point) throws
		// ArithmeticException. The fallback aims straight at the ball; if that fails too, a fixed
		// direction from MathUtil.trig is used.
		try {
			long target_x = (balls[ball].x * n_len
			  - 1280L * ballVectorX -
			  balls[0].x * n_len) / n_len;
			long target_y = (balls[ball].y * n_len
			  - 1280L * ballVectorY -
			  balls[0].y * n_len) / n_len;
			long NNorm = MathUtil.sqrt(target_x * target_x + target_y * target_y);
			vx = target_x * 10 * GameCanvas.aimRadius / NNorm;
			vy = target_y * 10 * GameCanvas.aimRadius / NNorm;
			System.out.println("VX=" + vx);
			System.out.println("VY=" + vy);
		} catch (Exception e) {
			System.out.println("Error in calculate_direction");

			vx = balls[0].x - balls[ball].x;
			vy = balls[0].y - balls[ball].y;
			long NNorm = MathUtil.sqrt(vx * vx + vy * vy);
			try {
				vx = -(vx * 10 * GameCanvas.aimRadius) / NNorm;
				vy = -(vy * 10 * GameCanvas.aimRadius) / NNorm;
			}
			catch (Exception ee) {
				System.out.println("Fuck ! Error in calculate_direction");
				vx = -Util.scaledSin(1570796L, 10 * GameCanvas.aimRadius);
				vy = Util.scaledSin(3141592L, 10 * GameCanvas.aimRadius);
			}
		}
	}

	/**
	 * test whether cueball is on other side of ball with respect to point (x, y)
	 */
	private static boolean isBehindCue(Ball[] balls, int ball, long x, long y) {
		long vx = x - balls[ball].x;
		long vy = y - balls[ball].y;
		long ux = balls[0].x - balls[ball].x;
		long uy = balls[0].y - balls[ball].y;
		long ll = vx * ux + vy * uy;
		boolean behind = false;
		if (ll < 0) {
			// need also close enough, i.e. at most 60deg off
			if (((4 * ll * ll) >= (vx * vx + vy * vy) * (ux * ux + uy * uy))) {
				behind = true;
			}
		}
		return behind;
	}

	/**
	 * test whether path from ball to point (px, py) is clear
	 */
	private static boolean isPathClear(Ball[] balls, int ball, long px, long py, int goalBall) {
		boolean free = true;
		// (px1, py1) is a normal of the line from ball to point and kk its offset. dist divided by
		// the normal's length is a centre's distance from the line; under 1280, that ball would be
		// touched.
		long px1 = balls[ball].y - py;
		long py1 = px - balls[ball].x;
		long kk = balls[ball].x * py - px * balls[ball].y;
		long nx = py1;
		long ny = -px1;
		// The moving ball itself gives sn1 == 0, so it is never counted as blocking.
		for (int f = 0; f < 16; f++) {
			if ((balls[f].active) && (f != goalBall)) {
				long dx1 = (balls[f].x - balls[ball].x);
				long dy1 = (balls[f].y - balls[ball].y);
				long sx1 = (balls[f].x - px);
				long sy1 = (balls[f].y - py);
				long sn1 = nx * dx1 + ny * dy1;
				long sn2 = nx * sx1 + ny * sy1;
				if ((sn1 > 0) && (sn2 < 0)) {
					// ball f lies between ball and target point; blocked if close to the line
					long dist = px1 * balls[f].x + py1 * balls[f].y + kk;
					if (dist * dist < (1638400L *
					  (px1 * px1 + py1 * py1)))
						free = false;
				}
			}
		}
		return (free);
	}

	/**
	 * Finds a direct goal
	 *
	 * @return true when a goal is found
	 */
	private static boolean findAim(Ball[] balls, int ball) {
		boolean rv = false;
		// path from cue ball to the ball must be clear
		if (!isPathClear(balls, 0, balls[ball].x, balls[ball].y, ball))
			return false;
		// left middle pocket
		if (isPathClear(balls, ball, 0, 11072, -1) && isBehindCue(balls, ball, 0, 11072)) {
			rv = true;
			aimPocket = 1;
			targetX = 0;
			targetY = 11072;
		}
		if (isPathClear(balls, ball, 12032, 11072, -1) &&
		  (isBehindCue(balls, ball, 12032, 11072))) {
			rv = true;
			aimPocket = 4;
			targetX = 12032;
			targetY = 11072;
		}
		if (isPathClear(balls, ball, 384, 384, -1) &&
		  isBehindCue(balls, ball, 384, 384)) {
			rv = true;
			aimPocket = 0;
			targetX = 384;
			targetY = 384;
		}
		if (isPathClear(balls, ball, 11648, 384, -1) &&
		  isBehindCue(balls, ball, 11648, 384)) {
			rv = true;
			aimPocket = 3;
			targetX = 11648;
			targetY = 384;
		}
		if (isPathClear(balls, ball, 384, 21760, -1) &&
		  isBehindCue(balls, ball, 384, 21760)) {
			rv = true;
			aimPocket = 2;
			targetX = 384;
			targetY = 21760;
		}
		if (isPathClear(balls, ball, 11648, 21760, -1) &&
		  isBehindCue(balls, ball, 11648, 21760)) {
			rv = true;
			aimPocket = 5;
			targetX = 11648;
			targetY = 21760;
		}
		return (rv);
	}

	/**
	 * Picks a target ball and pocket and sets the shot vector.
	 */
	public static void aim(Ball[] balls) {
		int ball = 1;
		boolean found = false;
		targetX = 384;
		targetY = 384;
		aimPocket = 0;
		aimBall = 1;
		if ((GameCanvas.gameType == 0) ||
		  (GameCanvas.gameType == 10) ||
		  (GameCanvas.gameType == 13)) {
			int i;
			// Takes the lowest-numbered in-play ball from GameCanvas.instance.balls; i-- undoes the
			// loop's final increment. With no ball in play, ball ends as the last index.
			for (i = 1; i <= GameCanvas.instance.balls.length - 1 && !found; i++) {
				if (GameCanvas.instance.balls[i].active)
					found = true;
			}
			i--;
			ball = i;
			found = findAim(balls, i);
		} else if (GameCanvas.gameType == 15) {
			// only the upper right pocket is tried
			aimPocket = 3;
			for (int i = 1; i < 16 && !found; i++) {
				if ((balls[i].active) &&
				  isPathClear(balls, i, 11648, 384, -1) && isPathClear(balls, 0, balls[i].x, balls[i].y, i) &&
				  isBehindCue(balls, i, 11648, 384)) {
					found = true;
					aimPocket = 3;
					targetX = 11648;
					targetY = 384;
					ball = i;
				}
			}
		} else {
			// Picks the first in-play ball with a clear pocket. If there is none, ball is the last
			// in-play ball tried and the target keeps the (384, 384) default set above.
			for (int i = 1; i < 16 && !found; i++) {
				if (balls[i].active) {
					found = findAim(balls, i);
					ball = i;
				}
			}
		}
		if (found) {
			System.out.println("Ai: found");
			aimBall = ball;
		} else {
			System.out.println("Ai:  not found");
			aimBall = ball;
		}
		calculateDirection(targetX, targetY, balls, ball);
	}
}
