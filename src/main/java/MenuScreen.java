/**
 * Runs a minigame's intro, message and result screen on behalf of an owning GameScreen2, mostly
 * through static state shared in MainScreen, GameScreen and Device. The constructor calls init,
 * which resets the fields, works out which levelData row applies and wraps the intro text into
 * MainScreen.pageLines. The int state then selects what tick and paint do: 0 shows the wrapped
 * messages until bit 1 of keyMask is set, 1 draws only the cleared background here, and 2 shows a
 * won or lost label. onExit stores any packed bonus into the level's save row and returns control
 * either to the menu flow (levelMode 0) or to the owner scene, running its win or lose script
 * (levelMode 1).
 */
public class MenuScreen {
    /**
     * Index of the levelData row for this game, or -1 when levelMode 1 finds no row whose first
     * column matches screenState.
     */
    byte selection;
    /**
     * bonus holds a packed result from recordScore, with the rank above bit 23 and count in the
     * low 23 bits; -1 means nothing new to save.
     */
    int bonus,state,timer,count;
    boolean won;
    GameScreen2 owner;
    int panelHeight=0;
    MenuScreen(GameScreen2 s){
        init(s);
    }
    protected void onEnter(){}
    protected void init(GameScreen2 s){
        owner=s;
        if(MainScreen.levelMode==0&&GameScreen.screenState!=10)
            GameScreen.fadeTimer=2;
        MainScreen.animFrame=0;
        GameScreen.unloadCutscenes();

        Sound.stopAll();
        // The hook runs before won, bonus, state and selection are reset below, so a subclass that
        // sets those fields in onEnter has them overwritten.
        onEnter();
        won=false;
        bonus = -1;
        state = 0;
        selection = -1;
        if (MainScreen.levelMode==1){
            for(byte i=0;i<MainScreen.levelData.length;i++){
                if (MainScreen.levelData[i][0]==GameScreen.screenState){
                    selection=i;
                    break;
                }
            }
        } else {
            selection = MainScreen.selectedLevel;
        }
        MainScreen.hintLines = TextWrapper.wrap( MainScreen.labels[22], Device.screenWidth - 20,3);
        // With no matching row the text falls back to label 94; otherwise column 4 of the row
        // gives the label index.
        String text = MainScreen.labels[ selection >= 0 ? MainScreen.levelData[selection][4] : 94 ];

        if ( GameScreen.screenState == 10 )
            text += "\n\n" + MainScreen.labels[132];

        MainScreen.pageLines = TextWrapper.wrap( text, Device.screenWidth - 20,3);
    }
    protected void onExit() {
        GameScreen.keyMask = GameScreen.activeDirection = GameScreen.lastKey = 0;
        // -1 matches no case in tick or paint, so the screen goes inert after leaving.
        state = -1;
        GameScreen2.instance=owner;
        MainScreen.pageLines = null;
        GameScreen2.clearEffects();
        Sound.stopAll();
        if (MainScreen.levelMode==0){
            if (bonus>0){
                MainScreen.levelData[ selection ][3] = bonus;
                Device.app.writeSaveBlock(1);
            }
            clearMessage();

            GameScreen.screenState = 0;

            // A value of 4, set by the demo path in handleKey, is kept; any other request becomes
            // 2.
            if (GameScreen.exitRequested != 4 && MainScreen.levelMode==0){
                GameScreen.exitRequested = 2;
            }
            Device.app.flush();
        }else{
            if ( selection >= 0 ){
                if ( bonus >0 )
                    MainScreen.levelData[selection][3] = bonus;
                // A win also zeroes column 2 of the level row before the save block is written.
                if (won)
                    MainScreen.levelData[selection][2] = 0;
                Device.app.writeSaveBlock(1);
            }
            GameScreen.minigameWon = won;

            clearMessage();
            GameScreen.screenState = 1;
            if ( GameScreen.minigameWon ){

                // Script indices are bounds-checked against the owner's frameA scripts, so an
                // index of -1 or one past the end skips the call.
                if ( GameScreen.winScript >= 0 && owner.frameA != null && GameScreen.winScript < owner.frameA.scripts.length )
                    owner.triggerScript( GameScreen.winScript );

            } else if ( GameScreen.loseScript >= 0 && owner.frameA != null && GameScreen.loseScript < owner.frameA.scripts.length )
                owner.triggerScript( GameScreen.loseScript );

            owner.setActorsVisible( true );

            // Both script indices are reset so a later game does not rerun them.
            GameScreen.winScript = GameScreen.loseScript = -1;
        }
    }
    protected void clearMessage(){
        MainScreen.pageLines = null;
    }
    protected void paint(ScreenPainter g){
        g.setColor(0);
        g.fillRect(0,0,GameScreen.viewWidth,GameScreen.viewHeight);
        switch(state){
            case 0:drawMessages();break;
            case 1:break;
            case 2:
               Text.drawText(0, MainScreen.labels[won?127:128], GameScreen.menuX, GameScreen.pauseTimer + 4*Text.fontHeight(0) + 4, 17);
            break;
        }
    }
    protected void update(){
        tick();
    }
    protected void tick(){
        switch(state){
            case 0:
                // Bit 1 of keyMask moves the intro messages on to state 1.
                if ((GameScreen.keyMask>>1&1)==1)
                    state=1;
            break;
            case 2:
                // In levelMode 0 the result screen closes itself on the same key; in levelMode 1
                // it stays until something else calls onExit.
                if (MainScreen.levelMode==0&&(GameScreen.keyMask>>1&1)==1){
                    onExit();return;}
            break;
        }
    }
    public final void drawMessages(){
        final ScreenPainter g = Resources.getPainter();
        g.setClip( 0, 0, Device.screenWidth, Device.screenHeight );
        g.setColor( 0 );
        
        g.fillRect( 0, 0, Device.screenWidth, Device.screenHeight );
        
        final int FH = Text.fontHeight( 3 );
        
        int y;
        
        if ( MainScreen.pageLines != null ) {
            // draw text
            
            y = Math.max( 2, Device.screenHeight / 2 - FH * MainScreen.pageLines.length );
            
            for ( int i = 0; i < MainScreen.pageLines.length; ++i ){
                Text.drawText( 3, MainScreen.pageLines[ i ], Device.screenWidth / 2, y, 17 );
                y += FH + 1;
            }
        }

        // The lower block sits three font lines above a 20-pixel bottom margin.
        y = Device.screenHeight - 20 - FH * 3;

        // When image 7 is loaded the animation replaces the hint text entirely.
        if ( Device.images[ 7 ] != null ) {
            // draw animated sprite
            
            MainScreen.drawAnimation( Device.screenWidth / 2, y, 17 );
                    
        } else if ( MainScreen.hintLines != null ) {
            // draw hints
            
            for ( int i = 0; i < MainScreen.hintLines.length; ++i ) {
                Text.drawText( 3, MainScreen.hintLines[ i ], Device.screenWidth / 2, y, 17 );
                y += FH + 1;
            }
        }
        
        drawOverlay();
    }
    public final void drawResult(int mode,int score,int time){
        final ScreenPainter g = Resources.getPainter();
        g.setClip( 0, 0, Device.screenWidth, Device.screenHeight );
        g.setColor( 0 );
        g.fillRect( 0, 0, Device.screenWidth, Device.screenHeight );
        switch(mode){
            case 0:
                Text.drawText(0, MainScreen.labels[won?127:128], GameScreen.menuX, GameScreen.pauseTimer + 2*Text.fontHeight(0) + 4, 17);
            break;
            case 1:
                Text.drawText(0, MainScreen.labels[119]+": "+score, GameScreen.menuX, GameScreen.pauseTimer - 3*Text.fontHeight(0) + 4, 17);
                drawTime(0, time, GameScreen.menuX, GameScreen.pauseTimer - 2*Text.fontHeight(0) + 4, 17);
            break;
        }
        // With fadeTimer 2 the method shows the bonus and continue labels plus soft keys and
        // returns before the animation and overlay are drawn.
        if (GameScreen.fadeTimer==2){
            if (bonus>0)
                Text.drawText(0, MainScreen.labels[67], GameScreen.menuX, GameScreen.pauseTimer, 17);
            Text.drawText(0, MainScreen.labels[71], GameScreen.menuX, GameScreen.pauseTimer + 4*Text.fontHeight(0), 17);
            Geometry.drawSoftKeys(9, 10);
            return;
        }
        MainScreen.drawAnimation( Device.screenWidth / 2, Device.screenHeight - 20 - Text.fontHeight(0), 17 );
        drawOverlay();
    }
    public final void drawOverlay()
    {
        final ScreenPainter g = Resources.getPainter();
        g.setClip( 0, 0, Device.screenWidth, Device.screenHeight );

        // The overlay is hidden while paused and on the result state 2.
        if ( !GameScreen.paused && state != 2 ) {

            // The translation is subtracted so the frame lands at the view's bottom-right corner
            // however the painter is offset.
            if (MainScreen.levelMode==1)
                Geometry.drawSpriteFrame( Device.images[ 22 ],
                    GameScreen.viewWidth - Device.spriteWidth(22) / 8 - g.graphics.getTranslateX(),
                    GameScreen.viewHeight - Device.getImageHeight(22) - g.graphics.getTranslateY(),  8, 1,  7  ,0);
            Geometry.drawSprite( Device.images[ 1 ], null );
        }
    }
    public static void drawTime(int font,int time,int x,int y,int pos){
        if (time<0)time=0;
        // The raw time is scaled and split into minutes and seconds, each zero-padded; e.g. time
        // 10000 gives 710, shown as "11:50". Negative input is clamped to 0 first.
        int clTime = time * 71 / 1000;
        final ScreenPainter g = Resources.getPainter();
        g.setClip( 0, 0, Device.screenWidth, Device.screenHeight );
        Text.drawText(font, (clTime/60<10?"0":"")+(clTime/60)+":"+(clTime%60<10?"0":"")+(clTime%60), x, y,pos);
    }
    /**
     * Shuffles in place and returns the same array, or null for a null or empty array.
     */
    static final int[] shuffle(int[] t){
        if(t==null||t.length==0)return null;
        for (int i=0;i<t.length;i++){
            // Each position swaps with one at or after it, chosen through Geometry.random offset
            // by i, so earlier slots are never touched again.
            int j = i+Geometry.random(0,t.length-1-i);
            int temp = t[j];
            t[j] = t[i];
            t[i] = temp;
        }
        return t;
    }
    public final boolean handleKey(int key,int old){
        // In demo mode under levelMode 0 any key not below old ends the screen and reports the key
        // as handled.
        if (Device.demoMode&&key>=old&&MainScreen.levelMode==0){
            onExit();
            // Set after onExit, which has just written 2, so the demo exit code 4 wins.
            GameScreen.exitRequested = 4;
            return true;
        }
        return false;
    }
    public final void recordScore(int order){
        bonus = -1;
        int st;
        // A score is only proposed after a win with fadeTimer at 2; otherwise bonus stays -1 and
        // onExit saves nothing.
        if ( GameScreen.fadeTimer == 2 && won ) {
            st = ((MainScreen.levelData[ MainScreen.selectedLevel ][3] >> 23) & 255);
            // The new result replaces the stored one when none is stored, when its rank is higher,
            // or at equal rank with a lower count; e.g. order 2 and count 300 pack to 300 | 2<<23
            // = 16777516.
            if ( MainScreen.levelData[ MainScreen.selectedLevel ][3] == 0 || order > st || ( order == st && count < (MainScreen.levelData[ MainScreen.selectedLevel ][3] & 8388607)) ) {
                bonus = count;
                bonus |= order << 23;
            }
        }
    }
    public static void drawButton( ScreenPainter g, int x, int y, int w, int h, int color, String text, int noFocusColor, int color2, boolean highlight ) {
        // Height is forced to font 6's height whenever that height is at least 10; width is always
        // 15, with text centred on x+7.
        if (10 <= Text.fontHeight( 6 )) h = Text.fontHeight( 6 );
        
        g.setColor( color2 );
        // The offset outline is drawn first so the fill covers most of it, leaving a one-pixel
        // shadow at the right and bottom.
        g.drawRect( x + 1, y + 1, 15, h );
        
        g.setColor( noFocusColor);
        g.fillRect( x, y, 15, h );
        
        g.setColor( color2 );
        g.drawRect( x, y, 15, h );

        Text.drawText( 6, text, x+7 - Text.stringWidth( 6, text ) / 2, y + h / 2 - Text.fontHeight( 6 ) / 2, 20 );
    }
    
    public final void onCommand() {
        if ( GameScreen.fadeTimer == 2 ) {
            
            // Key 14 saves any bonus and restarts the screen through init; key 15 leaves it.
            if ( GameScreen.lastKey == 14 ) {

                if ( selection >= 0 ) {
                    if (bonus>0){
                        MainScreen.levelData[ selection ][3] = bonus;
                    }
                    Device.app.writeSaveBlock(1);
                }

                init(owner);
            }
            else if ( GameScreen.lastKey == 15 )
                onExit();

        } else {
            if((GameScreen.keyMask>>1&1)==1){
                GameScreen.keyMask = 0;
                onExit();
            }
        }
    }
    public final void drawHud(int color2,int color1,boolean sb,int hintCounts) {
        final ScreenPainter g = Resources.getPainter();
        int FH= Text.fontHeight(2)/2;
        g.setColor(16745442);
        // The bar spans font 0's height plus half of font 2's height, with a lighter strip a
        // quarter of that height near its top.
        g.fillRect(0,5,(GameScreen.viewWidth),Text.fontHeight(0)+(FH));
        g.setColor(16753104);
        g.fillRect(0,7,(GameScreen.viewWidth),((Text.fontHeight(0)+(FH))/4));
        g.setColor(6094956);
        // The outline starts at -1 and is two pixels wider than the view, so its side edges fall
        // outside the visible area.
        g.drawRect(-1,5,(GameScreen.viewWidth+2),Text.fontHeight(0)+(FH));

        panelHeight = Text.fontHeight(0)+(FH);
        if(sb)
            drawTime(0,timer,10,5,20);
        // The hint count is zero-padded to two digits and right-aligned 10 pixels from the view's
        // edge.
        if(hintCounts>0&&GameScreen.fadeTimer==2)
            Text.drawText(0,MainScreen.labels[56]+": "+
                        (hintCounts<10?"0"+hintCounts:hintCounts+""),
                        GameScreen.viewWidth-Text.stringWidth(0,
                        MainScreen.labels[56]+": "+
                        (hintCounts<10?"0"+hintCounts:hintCounts+""))-10,5,20);

    }
    public static void showLevelAndBonus(int font,int x,int y,int hintCounts,int sc,int combo,boolean isDebug){
        if (GameScreen.fadeTimer==2){
            int h= Text.fontHeight(font)+2;
            if (hintCounts>0){
                int pos=Text.stringWidth(font,MainScreen.labels[56])/2+Text.stringWidth(font, "   ");

                // Each effect gets two points, the second 2h above the first; the count is offset
                // from the label by half the label's width plus three spaces.
                GameScreen2.addEffect(4,x-Text.stringWidth(font,hintCounts+"")/2,y+h,
                    x-Text.stringWidth(font,hintCounts+"")/2,y-h,56,h,font);
                GameScreen2.addEffect(1,x-Text.stringWidth(font,hintCounts+"")/2+pos,y+h,
                    x-Text.stringWidth(font,hintCounts+"")/2+pos,y-h,hintCounts,h,font);

            }
            if (combo>0)
                GameScreen2.addEffect(4,x,y+h*3,x,y+h,120,h,font);
            // isDebug picks effect kind 5 instead of 6 for the combo value.
            if (combo>0)
                GameScreen2.addEffect(isDebug?5:6,x,y+h*4,x,y+h*2,combo,h,font);
        }
    }
}
