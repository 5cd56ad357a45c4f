/**
 * Simulates one shot event by event. simulate resets per-shot state, then repeatedly asks
 * cushionTime and ballCollisionTime how long until each ball reaches a cushion and each pair
 * touches. It takes the earliest event, moves every unpocketed ball forward by that time, and
 * resolves either a cushion reflection with pocket detection or a two-ball collision. The static
 * arrays cushionTimes, pairTimes, dirX and dirY carry state between iterations and between the
 * methods. cushionTime must have filled dirX and dirY for a ball before its cushion event is
 * resolved. The time limit is split into six frames, and at each frame boundary every velocity is
 * damped.
 */
final public class BallSimulation implements Renderable {
	public static long projX;

	public static long projY;

	public static long elapsedTime;

	/**
	 * 130000 / 80 * 60 evaluates to 97500 simulated time units; positions move by v * t / 1000, so
	 * time counts thousandths of a velocity unit.
	 */
	public static long timeLimit = 130000 / 80 * 60;

	public static boolean firstHitDone = false;

	public static boolean simulating = true;

	/**
	 * Ball whose cushion event was resolved last; when checkOne is set, only its cushion time and
	 * pair times are recomputed.
	 */
	public static int cushionBall;

	/**
	 * ballA and ballB hold the pair from the last collision, whose times are recomputed when
	 * checkPair is set.
	 */
	public static int ballA;

	public static int ballB;

	/**
	 * Only one of checkAll, checkPair and checkOne is set at a time, and it picks which cached
	 * times the next iteration refreshes.
	 */
	public static boolean checkAll = true;

	public static boolean checkPair = false;

	public static boolean checkOne = false;

	/**
	 * dirX and dirY hold +1 or -1 per ball, set by cushionTime for the cushion it predicts;
	 * multiplying the velocity by them reflects it.
	 */
	public static int[] dirX = new int[16];

	public static int[] dirY = new int[16];

	public static boolean cushionNext;

	public static long[] cushionTimes = new long[16];

	/**
	 * Only entries [a][b] with a < b are filled and read.
	 */
	public static long[][] pairTimes = new long[16][16];

	/**
	 * Counts cue-ball contacts in this shot and divides the spin terms, so spin weakens with each
	 * contact.
	 */
	public static int bounceCount = 0;

	/**
	 * Pocket index 0..5 a ball went into during this shot, or -1.
	 */
	public static int[] pocketState = new int[16];


	public static void simulate(Ball[] balls) {
		balls[0].moving = true;
		elapsedTime = 0;
		simulating = true;
		checkAll = true;
		checkPair = false;
		checkOne = false;
		GameStats.score = 0;
		GameStats.otherPots = 0;
		GameStats.ownPots = 0;
		GameStats.firstContact = -1;
		int cueSpinX;
		firstHitDone = false;
		long remaining = 0;
		long time = 0;
		remaining = timeLimit;
		cueSpinX = GameCanvas.instance.spinHorizontal;
		// Vertical spin is negated before it is used in the spin terms.
		int cueSpinY = -GameCanvas.instance.spinVertical;
		int frame = 0;
		bounceCount = 0;
		int i;
		for (i = 0; i < 16; i++) {
			pocketState[i] = -1;
			balls[i].hits = 0;
			balls[i].hitBall = -1;
			balls[i].outside = false;
			balls[i].sunk = false;
			balls[i].pocketRequest = false;
		}
		// Loop until the time budget is used up or every ball has slowed below the stop threshold.
		while ((remaining > 0) && (simulating)) {
			for (i = 0; i < 16; i++) {
				if (balls[i].sunk) {
					balls[i].vx = 0L;
					balls[i].vy = 0L;
					balls[i].moving = false;
				}
			}
			int a, b;
			// After the first pass, only balls whose velocity just changed get fresh times; the
			// others stay valid because every cached time is reduced by the step length at the end
			// of each step.
			if (checkAll) {
				for (a = 0; a < 16; a++)
					cushionTimes[a] = cushionTime(a, balls);
				for (a = 0; a <= 14; a++)
					for (b = a + 1; b <= 15; b++)
						pairTimes[a][b] = ballCollisionTime(a, b, balls);
			} else if (checkOne) {
				cushionTimes[cushionBall] = cushionTime(cushionBall, balls);
				for (a = 0; a < cushionBall; a++)
					pairTimes[a][cushionBall] = ballCollisionTime(a, cushionBall, balls);
				for (a = cushionBall + 1; a < 16; a++)
					pairTimes[cushionBall][a] = ballCollisionTime(cushionBall, a, balls);
			} else if (checkPair) {
				cushionTimes[ballA] = cushionTime(ballA, balls);
				for (a = 0; a < ballA; a++)
					pairTimes[a][ballA] = ballCollisionTime(a, ballA, balls);
				for (a = ballA + 1; a < 16; a++)
					pairTimes[ballA][a] = ballCollisionTime(ballA, a, balls);
				cushionTimes[ballB] = cushionTime(ballB, balls);
				for (a = 0; a < ballB; a++)
					pairTimes[a][ballB] = ballCollisionTime(a, ballB, balls);
				for (a = ballB + 1; a < 16; a++)
					pairTimes[ballB][a] = ballCollisionTime(ballB, a, balls);
			}
			a = 0;
			b = 1;
			// Earliest pair collision; ties keep the first pair found in index order, starting
			// from (0, 1).
			for (i = 0; i <= 14; i++) {
				for (int j = i + 1; j <= 15; j++) {
					if (pairTimes[i][j] < pairTimes[a][b]) {
						a = i;
						b = j;
					}
				}
			}
			int nearest = 0;
			for (int j = 0; j < 16; j++)
				if (cushionTimes[j] < cushionTimes[nearest])
					nearest = j;
			time = Math.min(pairTimes[a][b], cushionTimes[nearest]);
			// Frame boundaries fall at multiples of timeLimit / 6 = 16250. E.g. elapsedTime 10000
			// and time 8000 give 6 * 18000 / 97500 = 1 > frame 0, so balls move only to 16250 and
			// the event is postponed.
			if ((6 * (elapsedTime + time) / timeLimit > frame)) {
				checkAll = true;
				checkPair = false;
				checkOne = false;
				frame++;
				remaining = timeLimit - frame * timeLimit / 6;
				long newElapsedTime = frame * timeLimit / 6;
				for (int j = 0; j < 16; j++) {
					if (balls[j].pocket != -1)
						continue;
					// Despite the name, this is the span from elapsedTime to the frame boundary.
					long timeInFrame = frame * timeLimit / 6 - elapsedTime;
					balls[j].x += (balls[j].vx * timeInFrame / 1000);
					balls[j].y += (balls[j].vy * timeInFrame / 1000);
					// Damps each velocity to 60% at each frame boundary, or 50% in slow mode; all
					// times are then recomputed because checkAll was set.
					balls[j].vx = (GameCanvas.slowMode ? 50 : 60) * balls[j].vx / 100;
					balls[j].vy = (GameCanvas.slowMode ? 50 : 60) * balls[j].vy / 100;
					balls[j].advance(newElapsedTime, false);
				}
				elapsedTime = newElapsedTime;
			} else {
				// On a tie the cushion event is taken before the collision.
				if (((pairTimes[a][b]) >= (cushionTimes[nearest]))) {
					checkAll = false;
					checkOne = true;
					checkPair = false;
					cushionNext = true;
				} else {
					checkAll = false;
					checkPair = true;
					checkOne = false;
					cushionNext = false;
				}
				if (cushionNext) {
					cushionBall = nearest;
					if ((time = cushionTimes[nearest]) < remaining) {
						elapsedTime += time;
						for (i = 0; i < 16; i++) {
							if (balls[i].pocket == -1) {
								balls[i].x = balls[i].x + (balls[i].vx * time / 1000);
								balls[i].y = balls[i].y + (balls[i].vy * time / 1000);
							}
						}
						// The cue ball alone gets spin after a cushion; other balls are only
						// reflected by dirX and dirY.
						if (nearest == 0) {
							bounceCount++;
							balls[0].vx = balls[0].vx * dirX[0];
							balls[0].vy = balls[0].vy * dirY[0];
							// Cue-ball spin adds a sideways and a forward term after each contact.
							// Both are divided by bounceCount, so the effect is halved on the
							// second contact, a third on the third, and so on.
							// The y terms use the reflected vx, kept before the x terms change it.
							long reflectedVx = balls[0].vx;
							balls[0].vx = balls[0].vx + (((cueSpinX * -balls[0].vy / 4)
									/ (bounceCount) + (cueSpinY * balls[0].vx / 4) / bounceCount));
							balls[0].vy = balls[0].vy + (((cueSpinX * reflectedVx / 4)
									/ (bounceCount) + (cueSpinY * balls[0].vy / 4) / bounceCount));
						} else {
							balls[nearest].vx = balls[nearest].vx * dirX[nearest];
							balls[nearest].vy = balls[nearest].vy * dirY[nearest];
						}
						// Pockets are found only when a ball reaches a cushion: corners are the
						// 1024-wide squares at each corner, and middle pockets need x <= 768 or x
						// >= 11264 with y in 10560..11584. Any other cushion contact only sets
						// outside.
						if ((balls[nearest].x <= 1024) && (balls[nearest].y <= 1024)) {
							System.out.println("ball " + nearest + " in upper left corner");
							pocketState[nearest] = 0;
							balls[nearest].pocket = 0;
							GameCanvas.lastPocket = 0;
						} else if ((balls[nearest].x >= 11008)
								&& (balls[nearest].y <= 1024)) {
							System.out.println("ball " + nearest + " in upper right corner");
							balls[nearest].pocket = 3;
							pocketState[nearest] = 3;
							GameCanvas.lastPocket = 3;
						} else if ((balls[nearest].x <= 1024)
								&& (balls[nearest].y >= 21120)) {
							balls[nearest].pocket = 2;
							pocketState[nearest] = 2;
							GameCanvas.lastPocket = 2;
						} else if (((balls[nearest].x >= 11008))
								&& ((balls[nearest].y >= 21120))) {
							System.out.println("ball " + nearest + " in lower right corner");
							balls[nearest].pocket = 5;
							pocketState[nearest] = 5;
							GameCanvas.lastPocket = 5;
						} else if ((balls[nearest].x <= (3 * 1024 / 4))
								&& ((balls[nearest].y >= 10560)
								&& (balls[nearest].y <= 11584))) {
							System.out.println("ball " + nearest + " in left lose");
							balls[nearest].pocket = 1;
							pocketState[nearest] = 1;
							GameCanvas.lastPocket = 1;
						} else if ((balls[nearest].x >= (11 * 1024))
								&& ((balls[nearest].y >= 10560) && (balls[nearest].y <= 11584))) {
							System.out.println("ball " + nearest + " in right lose");
							balls[nearest].pocket = 4;
							pocketState[nearest] = 4;
							GameCanvas.lastPocket = 4;
						} else {
							balls[nearest].outside = true;
						}
						// A pocketed ball stops. It counts as an own pot if pottedByPlayer,
						// otherwise as another pot, except the cue ball.
						if (balls[nearest].pocket != -1) {
							balls[nearest].vx = 0;
							balls[nearest].vy = 0;
							if (balls[nearest].pottedByPlayer) {
								GameStats.ownPots++;
							} else {
								if (nearest != 0) {
									GameStats.otherPots++;
								}
							}
						}
						GameStats.score = GameStats.ownPots
								+ GameStats.otherPots;
						balls[nearest].advance(elapsedTime, false);
						remaining = remaining - time;
					} else {
						// no event before the time limit: move all balls to the end
						for (i = 0; i < 16; i++) {
							if (balls[i].pocket != -1)
								continue;
							long timeInFrame = timeLimit - remaining;
							balls[i].x += (balls[i].vx * timeInFrame / 1000);
							balls[i].y += (balls[i].vy * timeInFrame / 1000);
						}
						// Setting remaining to 0 below ends the main loop after the stop checks.
						elapsedTime = timeLimit;
						for (i = 0; i < 16; i++) {
							if (balls[i].pocket == -1)
								balls[i].advance(elapsedTime, false);
						}
						remaining = 0;
					}
					// Shifts every cached time to the new present; Long.MAX_VALUE minus a step
					// stays far above any real event time.
					for (i = 0; i < 16; i++)
						cushionTimes[i] = cushionTimes[i] - time;
					for (i = 0; i <= 14; i++)
						for (int j = i + 1; j <= 15; j++)
							pairTimes[i][j] = pairTimes[i][j] - time;
				} else {
					// collision between two balls
					ballA = a;
					ballB = b;
					if ((time = pairTimes[a][b]) < remaining) {
						balls[a].moving = true;
						balls[b].moving = true;
						balls[a].hitBall = b;
						balls[b].hitBall = a;
						// firstContact records the first ball the cue ball touches; the cue ball
						// is always index a here because a < b.
						if ((a == 0) && (!firstHitDone)) {
							firstHitDone = true;
							GameStats.firstContact = b;
						}
						elapsedTime += time;
						for (i = 0; i < 16; i++) {
							if (balls[i].pocket != -1) continue;
							balls[i].x += (balls[i].vx * time / 1000);
							balls[i].y += (balls[i].vy * time / 1000);
						}
						// Splits each velocity into a part along the line of centres and a part
						// across it, then swaps the parts along the line, as for equal masses.
						// E.g. a at (0,0) moving (100,0), b at (1280,0) at rest: dX = -1280, dY =
						// 0, s = 1638400. a keeps (0,0), b gets (100,0), then 95% leaves (95,0).
						long dX = balls[a].x - balls[b].x;
						long dY = balls[a].y - balls[b].y;
						long s = dX * dX + dY * dY;
						projX = ((-dY * balls[a].vx + dX * balls[a].vy) * (-dY)) / s;
						projY = ((-dY * balls[a].vx + dX * balls[a].vy) * dX) / s;
						long c1vx = projX;
						long c1vy = projY;
						projX = ((-dY * balls[b].vx + dX * balls[b].vy) * (-dY)) / s;
						projY = ((-dY * balls[b].vx + dX * balls[b].vy) * dX) / s;
						long c2vx = projX;
						long c2vy = projY;
						projX = ((dX * balls[a].vx + dY * balls[a].vy) * dX) / s;
						projY = ((dX * balls[a].vx + dY * balls[a].vy) * dY) / s;
						long c1px = projX;
						long c1py = projY;
						projX = ((dX * balls[b].vx + dY * balls[b].vy) * dX) / s;
						projY = ((dX * balls[b].vx + dY * balls[b].vy) * dY) / s;
						long c2px = projX;
						long c2py = projY;
						// Pre-collision cue velocity, so the spin terms use the speed before the
						// hit and not the swapped one.
						long cueX = balls[0].vx;
						long cueY = balls[0].vy;
						balls[a].vx = c1vx + c2px;
						balls[a].vy = c1vy + c2py;
						balls[b].vx = c2vx + c1px;
						balls[b].vy = c2vy + c1py;
						balls[a].vx = 95 * balls[a].vx / 100;
						balls[a].vy = 95 * balls[a].vy / 100;
						balls[b].vx = 95 * balls[b].vx / 100;
						balls[b].vy = 95 * balls[b].vy / 100;
						if (a == 0) {
							bounceCount++;
							balls[0].vx = balls[0].vx + ((cueSpinX * -cueY / 4)
									/ bounceCount + (cueSpinY * cueX / 4) / bounceCount);
							balls[0].vy = balls[0].vy + ((cueSpinX * cueX / 4)
									/ bounceCount + (cueSpinY * cueY / 4) / bounceCount);
						}
						balls[a].advance(elapsedTime, false);
						balls[b].advance(elapsedTime, false);
						remaining = remaining - time;
					} else {
						for (i = 0; i < 16; i++) {
							if (balls[i].pocket != -1) continue;
							long timeInFrame = timeLimit - remaining;
							balls[i].x += (balls[i].vx * timeInFrame / 1000);
							balls[i].y += (balls[i].vy * timeInFrame / 1000);
						}
						elapsedTime = timeLimit;
						for (i = 0; i < 16; i++) {
							if (balls[i].pocket != -1) continue;
							balls[i].advance(elapsedTime, false);
						}
						remaining = 0;
					}
					for (i = 0; i < 16; i++)
						cushionTimes[i] = cushionTimes[i] - time;
					for (i = 0; i <= 14; i++)
						for (int j = i + 1; j <= 15; j++)
							pairTimes[i][j] = pairTimes[i][j] - time;
				}
			}
			// keep simulating while any ball is still fast enough
			simulating = false;
			for (i = 0; i < 16; i++) {
				// A ball below 64 on both axes is stopped if still marked moving; one faster ball
				// keeps the loop running.
				if (Math.abs(balls[i].vx) < 64 && Math.abs(balls[i].vy) < 64) {
					if (balls[i].moving) {
						balls[i].moving = false;
						balls[i].vx = 0;
						balls[i].vy = 0;
						balls[i].advance(elapsedTime, false);
					}
				} else {
					simulating = true;
				}
			}
			// Balls whose pocketRequest was raised become sunk here and are zeroed at the start of
			// the next iteration.
			for (i = 0; i < 16; i++) {
				if (balls[i].pocketRequest) {
					balls[i].vx = 0;
					balls[i].vy = 0;
					balls[i].moving = false;
					balls[i].advance(elapsedTime, false);
					balls[i].sunk = true;
				}
			}
		}
		time = elapsedTime;
		for (i = 0; i < 16; i++) {
			// Final advance with true after the loop ends, for every ball including pocketed ones.
			balls[i].advance(time, true);
		}
	}

	/**
	 * Returns the time before ball b hits a cushion
	 */
	private static long cushionTime(int b, Ball[] balls) {
		// return insanly high number if ball is sunk
		if (balls[b].pocket != -1)
			return Long.MAX_VALUE;
		// Cushion lines are x = 640, x = 11392, y = 640 and y = 21504, and the time is |1000 *
		// distance / velocity|. Axis-parallel motion is handled first.
		long mx = 0, my = 0;
		long rv = Long.MAX_VALUE;
		// A stationary ball never reaches a cushion.
		if ((balls[b].vx == 0) && (balls[b].vy == 0)) {
			return Long.MAX_VALUE;
		}
		if (balls[b].vx == 0) {
			if (balls[b].vy > 0)
				my = 21 * 1024;
			if (balls[b].vy < 0)
				my = 640;
			dirY[b] = -1;
			dirX[b] = 1;
			return (Math.abs((1000 * (balls[b].y - my)) / balls[b].vy));
		}
		if (balls[b].vy == 0) {
			if (balls[b].vx > 0)
				mx = 11392;
			if (balls[b].vx < 0)
				mx = 640;
			dirY[b] = 1;
			dirX[b] = -1;
			return (Math.abs((1000 * (balls[b].x - mx)) / balls[b].vx));
		}
		// diagonal motion: find which cushion is reached first
		if ((balls[b].vx > 0) && (balls[b].vy > 0)) {
			if (((((balls[b].vy * (11392 -
					balls[b].x)) << 7) / balls[b].vx) >> 7) +
					balls[b].y >= 21 * 1024) {
				my = 21 * 1024;
				dirY[b] = -1;
				dirX[b] = 1;
				return (Math.abs((1000 * (balls[b].y - my)) / balls[b].vy));
			} else {
				mx = 11392;
				dirX[b] = -1;
				dirY[b] = 1;
				return (Math.abs((1000 * (balls[b].x - mx)) / balls[b].vx));
			}
		}
		// Here the projected y at x = 640 still being >= 640 means the left cushion is reached
		// before the top one.
		if ((balls[b].vx < 0) && (balls[b].vy < 0)) {
			if (((((balls[b].vy * (640 - balls[b].x)) << 7) / balls[b].vx)
					>> 7) + balls[b].y >= 640) {
				mx = 640;
				dirX[b] = -1;
				dirY[b] = 1;
				return (Math.abs((1000 * (balls[b].x - mx)) / balls[b].vx));
			} else {
				my = 640;
				dirY[b] = -1;
				dirX[b] = 1;
				return (Math.abs((1000 * (balls[b].y - my)) / balls[b].vy));
			}
		}
		if ((balls[b].vx > 0) && (balls[b].vy < 0)) {
			if (((((balls[b].vy * (11392 -
					balls[b].x)) << 7) / balls[b].vx) >> 7) +
					balls[b].y >= 640) {
				mx = 11392;
				dirX[b] = -1;
				dirY[b] = 1;
				return (Math.abs((1000 * (balls[b].x - mx)) / balls[b].vx));
			} else {
				my = 640;
				dirY[b] = -1;
				dirX[b] = 1;
				return (Math.abs((1000 * (balls[b].y - my)) / balls[b].vy));
			}
		}
		if ((balls[b].vx < 0) && (balls[b].vy > 0)) {
			if (((((balls[b].vy * (640 - balls[b].x)) << 7) / balls[b].vx)
					>> 7) + balls[b].y >= 21 * 1024) {
				my = 21 * 1024;
				dirY[b] = -1;
				dirX[b] = 1;
				return (Math.abs((1000 * (balls[b].y - my)) / balls[b].vy));
			} else {
				mx = 640;
				dirX[b] = -1;
				dirY[b] = 1;
				return (Math.abs((1000 * (balls[b].x - mx)) / balls[b].vx));
			}
		}
		return rv;
	}

	/**
	 * Returns time interval before balls a+b hit each other
	 */
	private static long ballCollisionTime(int a, int b, Ball[] balls) {
		// return infinitly high value if ball is sunk
		if ((balls[a].pocket != -1) || (balls[b].pocket != -1))
			return Long.MAX_VALUE;
		// Solves |d + r t|^2 = 1280^2 as A t^2 + B t + C = 0, with times scaled by 1000. B >= 0
		// means the balls are not closing, and a negative discriminant means they pass without
		// touching.
		long rv = 0;
		long rdX = balls[b].vx - balls[a].vx;
		long rdY = balls[b].vy - balls[a].vy;
		long dX = balls[b].x - balls[a].x;
		long dY = balls[b].y - balls[a].y;
		long A = rdX * rdX + rdY * rdY;
		if (A == 0) {
			return Long.MAX_VALUE;
		}
		long B = 2 * (rdX * dX + rdY * dY);
		if (B >= 0) {
			return (Long.MAX_VALUE);
		}
		// 1638400 = 1280 * 1280, squared distance of touching ball centres
		long C = (dX * dX + dY * dY - 1638400L);
		long DSec = (B * B - 4 * A * C);
		if (DSec < 0) {
			return (Long.MAX_VALUE);
		}
		long Sq = MathUtil.sqrt(DSec);
		long tA = (-B + Sq) * 1000 / (2 * A);
		long tB = (-B - Sq) * 1000 / (2 * A);
		// A negative root means the balls already overlap, so the collision is due at once. E.g.
		// dX = 2560 and rdX = -100 give roots 38400 and 12800, so the result is 12800: a 1280 gap
		// closed at speed 100.
		if ((tA < 0) || (tB < 0)) {
			rv = 0;
		} else {
			rv = Math.min(tA, tB);
		}
		return rv;
	}
}
