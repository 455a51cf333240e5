/**
 * The hero's blow: at the attack's hit frame it hits every monster, soldier, animal and crate in
 * reach in front of the hero.
 */
public class Updater
{

    static final int REACH = 40;

    static void update(GameCanvas canvas)
    {
        PlayerStats hero = GameCanvas.playerStats;
        // Runs once per blow, at attackTimer 3 of 6.
        if(hero.action != PlayerStats.ATTACK || hero.attackTimer != PlayerStats.HIT_FRAME)
            return;
        for(int i = 0; i < GameCanvas.monsters.length; i++)
            strike(hero, GameCanvas.monsters[i]);

        for(int j = 0; j < GameCanvas.soldiers.length; j++)
            strike(hero, GameCanvas.soldiers[j]);

        for(int k = 0; k < GameCanvas.animals.length; k++)
            strike(hero, GameCanvas.animals[k]);

        // The merchant (type 1) takes no hits.
        for(int l = 0; l < GameCanvas.buildings.length; l++)
            if(GameCanvas.buildings[l].type == 0)
                strike(hero, GameCanvas.buildings[l]);

    }

    static boolean inReach(PlayerStats hero, GameContext target)
    {
        int dx = target.posX - hero.posX;
        if(hero.faceDir == 0)
            dx = -dx;
        // From 8 px behind to 40 ahead, and 12 in y. Facing left, a target 30 px left gives dx 30
        // and is hit.
        return dx >= -8 && dx <= REACH && Math.abs(target.posY - hero.posY) <= 12;
    }

    private static void strike(PlayerStats hero, GameContext target)
    {
        // Free slots and dead targets are skipped, so they give no combo or rage.
        if(target.status == -1 || target.getHp() <= 0 || !inReach(hero, target))
            return;
        target.hurt(hero.getAttack());
        hero.combo++;
        hero.comboTimer = 20;
        // Rage grows per target, so one blow on three targets gives three times growth(0).
        hero.setRage(hero.getRage() + PlayerStats.growth(0));
    }
}
