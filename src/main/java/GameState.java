/**
 * Scene settings held by BilliardScene as constants.
 */
public final class GameState
{
}
