/**
 * Compares twenty guard fields from GameCanvas, Sprite, SpriteAnimation and ActorManager, one by
 * one, against IntegrityTable.VALUES. At the first mismatch it calls notifyDestroyed on the MIDlet
 * and stops there. Only when every value matches does it point keys and checks at the table and
 * call setUpGame on the MIDlet.
 */
public class IntegrityCheck
{
	// Filled by check() once every guard field matches its IntegrityTable entry. Sprite reads
	// keys, SpriteAnimation and ActorManager read checks.
	public static int[] keys;
	public static int[] checks;
	cMIDlet midlet;
	public IntegrityCheck(cMIDlet midlet)
	{
		this.midlet = midlet;
	}
	public void check()
	{
		int[] guards = {
			GameCanvas.integrityValue0, GameCanvas.integrityValue1, GameCanvas.integrityValue2,
			GameCanvas.integrityValue3, GameCanvas.integrityValue4, GameCanvas.integrityValue5,
			GameCanvas.integrityValue6, GameCanvas.integrityValue7,
			Sprite.integrityKey8, Sprite.integrityKey9, Sprite.integrityKey10,
			Sprite.integrityKey11, Sprite.integrityKey12, Sprite.integrityKey13,
			SpriteAnimation.guardDraw14, SpriteAnimation.guardRead15,
			SpriteAnimation.guardAnimate16, SpriteAnimation.guardSelect17,
			ActorManager.guardUpdate18, ActorManager.guardLoad19
		};
		// Position i in guards must line up with position i in VALUES, so reordering either list
		// ends the game. The loop runs to guards.length, so VALUES needs at least that many
		// entries.
		for(int i=0;i<guards.length;i++){
			if(guards[i]!=IntegrityTable.VALUES[i]){
				midlet.notifyDestroyed();
				return;
			}
		}
		// keys and checks refer to the same array as VALUES, so a write through any one of them is
		// seen by all three.
		keys = IntegrityTable.VALUES;
		checks = IntegrityTable.VALUES;
		midlet.setUpGame();
	}
}
