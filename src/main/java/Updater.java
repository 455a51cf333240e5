/**
 * The hero's blow: at the attack's hit frame it hits every monster, soldier, animal and crate in
 * reach in front of the hero.
 */
public class Updater
{

    static final int REACH = 40;

    static void update(GameCanvas gamecanvas)
    {
        PlayerStats playerstats = GameCanvas.playerStats;
        if(playerstats.action != PlayerStats.ATTACK || playerstats.attackTimer != PlayerStats.HIT_FRAME)
            return;
        for(int i = 0; i < GameCanvas.monsters.length; i++)
            strike(playerstats, GameCanvas.monsters[i]);

        for(int j = 0; j < GameCanvas.soldiers.length; j++)
            strike(playerstats, GameCanvas.soldiers[j]);

        for(int k = 0; k < GameCanvas.animals.length; k++)
            strike(playerstats, GameCanvas.animals[k]);

        // The merchant (type 1) takes no hits.
        for(int l = 0; l < GameCanvas.buildings.length; l++)
            if(GameCanvas.buildings[l].type == 0)
                strike(playerstats, GameCanvas.buildings[l]);

    }

    static boolean inReach(PlayerStats playerstats, GameContext gamecontext)
    {
        int dx = gamecontext.posX - playerstats.posX;
        if(playerstats.faceDir == 0)
            dx = -dx;
        return dx >= -8 && dx <= REACH && Math.abs(gamecontext.posY - playerstats.posY) <= 12;
    }

    private static void strike(PlayerStats playerstats, GameContext gamecontext)
    {
        if(gamecontext.status == -1 || gamecontext.getHp() <= 0 || !inReach(playerstats, gamecontext))
            return;
        gamecontext.hurt(playerstats.getAttack());
        playerstats.combo++;
        playerstats.comboTimer = 20;
        playerstats.setRage(playerstats.getRage() + PlayerStats.growth(0));
    }
}
