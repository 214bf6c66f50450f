public class IntegrityTable
{
	// The guard values, by index: GameCanvas 0-7, Sprite 8-13, SpriteAnimation 14-17 and
	// ActorManager 18-19.
	public static final int[] VALUES = {
		43607, 64669, 7759, 48573, 38931, 2389, 46174, 56179,
		41179, 29892, 52657, 22114, 7759, 59265,
		54431, 33327, 24445, 40147,
		62517, 13856
	};
}
