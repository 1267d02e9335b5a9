/*
 * Drives the front-end screens: splash, animated main menu, help, about, a system-info message
 * screen and a loading box, choosing each by GameData.screenState. Each show method follows the
 * same order: release images, paint the loading box at once, load that screen's images, then set
 * the final state and scene. The order matters because the paint methods use the images without
 * null checks. onKey routes keys by state, to move the menu, scroll text, skip the splash, or
 * leave the message screen. The message screen turns GameData.responseCode into text and then, on
 * a key, queues a command or returns to the menu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends BaseScreen {

    /**
     * Shared canvas; it supplies the font, frameCount, wrappedLines, the text-wrapping helper, the
     * active scene and the other screens.
     */
    GameCanvas canvas;
    private AccountForm lobby;
    private Image titleImage;
    private Image menuImage;
    private Image buttonImage;
    private Image arrowImage;
    /**
     * Selected menu slot, kept within 0..3: 3 enters the game, 2 help, 1 about, 0 exit.
     * loadTitleImages resets it to 3.
     */
    private byte menuIndex = 3;
    /**
     * Zero until the first splash paint, which stores the start time that the reveal is measured
     * from.
     */
    private long splashStart = 0;
    private Image iconImage;
    private Image logoImage;
    private Image backgroundImage;
    /**
     * Text shown on the system-info screen; set by showResponseMessage.
     */
    static public String messageText;
    /**
     * Vertical start of the help or about text. Up and down keys move it by 10, and the paint
     * methods clamp it so the text never starts below its top line.
     */
    static public int scrollOffset = 22;
    /**
     * Ensures command 17 is queued by the first showMainMenu call only.
     */
    private boolean hintShown = false;
    
    public MenuScreen(GameCanvas canvas) {
        this.canvas = canvas;
    }
    
	/**
	 * Drops every image reference. Callers must reload the current state's images before it
	 * paints, or its draw method fails on a null image.
	 */
	public void releaseImages()
    {
        titleImage = null;
        iconImage = null;
        logoImage = null;
        backgroundImage = null;
        buttonImage = null;
        menuImage = null;
        arrowImage = null;
     
    }
	
    /**
     * Exceptions are swallowed so that a failure in idle cannot stop the caller's loop.
     */
    public void tick() {	
		try {
			if (GameData.screenState == 1) //main menu
				idle();
		} catch (Exception exception) {
		}
	}

	/**
	 * Sets white first, which the loading box relies on for its fill. States not listed here paint
	 * nothing.
	 */
	public void paint(Graphics g){
		g.setColor(16777215);
		
        if (GameData.screenState == 1)  //main menu
            drawMenuAnimation(g);
        else if (GameData.screenState == 3) //about
            drawAbout(g);
        else if (GameData.screenState == 2) //help
            drawHelp(g);
        else if (GameData.screenState == 14) //loading
            drawLoading(g);
        else if (GameData.screenState == 0) //start screen
            drawSplash(g);    
        else if (GameData.screenState == 5) //info about the system
            drawSystemInfo(g);          

    }
	
	
    private void drawLoading(Graphics g) {
    	g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
    	g.setFont(canvas.font);
    	// Fills with the white set in paint before the black border and red text are drawn.
    	g.fillRect(25, 30, 80, 50); // box around
		g.setColor(0);
		g.drawRect(25, 30, 80, 50);
		g.setColor(255,0,0);
		// Anchor 65 is Graphics.HCENTER | Graphics.BASELINE, which centres the text on x 60.
		g.drawString("..\u88c5\u8f7d\u4e2d..",60,55,65); // centered text in box
		
	}

    /**
     * Opens the menu from the centre outward as canvas.frameCount rises: leftpos = 64 -
     * frameCount*4, so frame 0 shows nothing, frame 5 shows x 44..83, and from frame 10 (leftpos
     * 24) the full menu and its selection are drawn.
     */
    private void drawMenuAnimation(Graphics g) {
        // draw center image      
        g.drawImage(titleImage, (GameData.screenWidth - titleImage.getWidth()) / 2, (GameData.screenHeight - titleImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
  
        g.setFont(canvas.font);
        g.setColor(255, 255, 255);

        // draw animation
        int leftpos = 64 - canvas.frameCount * 4;
        int top = 45;
        if (leftpos <= 24) {
            // draw menu
            g.setClip(24, top, 80, 64); // center background
            g.drawImage(menuImage, 24, top, 0);
            g.setClip(15, top - 1, 9, 66); // left side
            g.drawImage(menuImage, -65, top - 1, 0);
            g.setClip(104, top - 1, 9, 66); // right side
            g.drawImage(menuImage, 24, top - 1, 0);
            // The highlight moves 19 px per slot; for menuIndex 3 the clip starts at x 85 and the
            // sheet is drawn at x -5.
            g.setClip(28 + menuIndex * 19, top, 16, 66); // selected background
            g.drawImage(menuImage, (28 + menuIndex * 19) - 64 - 26, top, 0);
        } else {
            // Clip width (64-leftpos)*2 keeps the opening symmetric about x 64, while the 9 px
            // edge strips follow its sides.
            g.setClip(leftpos, top, (64 - leftpos) * 2, 64);
            g.drawImage(menuImage, 24, top, 0);
            g.setClip(leftpos - 9, top - 1, 9, 66);
            g.drawImage(menuImage, (leftpos - 9) - 80, top - 1, 0);
            g.setClip((leftpos + (64 - leftpos) * 2), top - 1, 9, 66);
            g.drawImage(menuImage, (leftpos + (64 - leftpos) * 2) - 80, top - 1, 0);
        }
    }

    /**
     * Draws the title, messageText wrapped from (20, 25), and the return button.
     */
    private void drawSystemInfo(Graphics g){  
    	g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
    	g.setFont(canvas.font);
        g.drawImage(backgroundImage, 0, 0, 0); 
        g.setColor(0, 0, 0);
		g.drawString("\u7cfb\u7edf\u4fe1\u606f", 64, 3, Graphics.HCENTER | Graphics.TOP);
		String messages[] = new String[1];
        // StringBuffer.append writes "null" for a null messageText, so the wrapper never gets a
        // null string.
        messages[0] = (new StringBuffer()).append(messageText).append("").toString();        
        canvas.drawWrappedText(g, messages, 20, 25, 85);
        messages = null;
      
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.setClip(95, 111, 29, 16); //\u8fd4\u56de\u6309\u94ae
        // The sheet is placed 80 px above the clip, so its rows 80..95 fill the clip at y
        // 111..126; drawHelp uses the same offset with clip y 108.
        g.drawImage(buttonImage, 95, 31, 0);
        g.setColor(255, 0, 0);
        g.fillRect(2, 111, 29, 16);
        
    
    }
   
	
	
     /**
      * Draws the about box with scrollable contact lines, a return button and an arrow.
      */
     private void drawAbout(Graphics g) {
    	g.setColor(255, 255, 255);
        g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.setColor(240, 240, 240);
        g.fillRect(2, 2, 124, 124);
        g.setColor(0, 0, 0);
        g.drawRect(2, 2, 124, 124);
        String messages[] = new String[8];
        messages[0] = "\u5ba2\u670d\u7535\u8bdd\uff1a";
        messages[1] = "000-00000000 ";
        messages[2] = "\u90ae\u7bb1\uff1a ";
        messages[3] = "support@xyz.example";
		messages[4] = "\u516c\u53f8\u7f51\u5740\uff1a";
		messages[5] = "http://www.xyz.example";
		messages[6] = "\u6e38\u620f\u4e0b\u8f7d\u5730\u5740\uff1a";
		messages[7] = "wap.xyz.example";
		
		g.drawString("\u5173 \u4e8e \u6211 \u4eec", 64, 5, Graphics.HCENTER | Graphics.TOP);
		g.drawLine(5, 18, 119, 18);
		g.setClip(5, 20, 118, 86);
		// Caps the offset at its top position. The clamp writes back into the field, so extra up
		// presses do not build up.
		if (scrollOffset > 22)
			scrollOffset = 22;
		canvas.drawWrappedText(g, messages, 5, scrollOffset, 110);
		messages = null;
     
		
        g.setClip(95, 111, 29, 16); //\u8fd4\u56de\u6309\u94ae
        g.drawImage(buttonImage, 95, 31, 0);
        g.setColor(255, 0, 0);
        g.fillRect(2, 111, 29, 16);
        
        g.setClip(49, 114, 8, 10);
        g.drawImage(arrowImage, 49, 114, 0);
        
        
    }   
    
    /**
     * Draws the help box with four headed sections of scrollable text, a return button and an
     * arrow.
     */
    private void drawHelp(Graphics g) {    	
    	 g.setColor(255, 255, 255);
         g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
         g.setColor(240, 240, 240);
         g.fillRect(2, 2, 124, 124);
        
        g.drawImage(iconImage, 4, 4, Graphics.LEFT | Graphics.TOP);        
        String messages[] = new String[8];
        messages[0] = "(1)\u64cd\u4f5c\u6d41\u7a0b\uff1a";
		messages[1] = "\u9009\u62e9\u670d\u52a1\u5668->\u9009\u62e9\u623f\u95f4->\u9009\u62e9\u5ea7\u4f4d->\u7b49\u5f85\u5176\u5b83\u73a9\u5bb6->\u8fdb\u5165\u6e38\u620f ";		
		messages[2] = "(2)\u64cd\u4f5c\u8bf4\u660e\uff1a ";		
		messages[3] = "\u4f7f\u7528\u65b9\u5411\u952e\u79fb\u52a8\u5149\u6807\u6765\u6311\u9009\u68cb\u5b50,\u6309'5'\u952e\u9009\u4e2d\u68cb\u5b50\u3002\u5de6\u529f\u80fd\u952e\u6253\u5f00\u83dc\u5355,\u53f3\u529f\u80fd\u952e\u6253\u5f00\u804a\u5929\u4e0e\u9053\u5177\u529f\u80fd.";		
		messages[4] = "(3)\u8054\u7f51\u8bf4\u660e\uff1a";
		messages[5] = "\u8bf7\u4f7f\u7528CMWAP\u63a5\u5165\u70b9\u8fde\u63a5GPRS\u7f51\u7edc,\u5982\u679c\u60a8\u7ecf\u5e38\u8bbf\u95ee\u7f51\u7edc,\u5efa\u8bae\u60a8\u529e\u7406CMWAP\u5305\u6708\u670d\u52a1.";
		messages[6] = "(4)\u5176\u5b83\u8bf4\u660e:";
		messages[7] = "\u672c\u6e38\u620f\u9002\u7528\u4e8e\u4e2d\u56fd\u79fb\u52a8GPRS\u7f51\u7edc\u7684Nokai-S40\u7cfb\u5217\u624b\u673a.";
		g.setColor(0, 0, 0);
		g.drawRect(2, 2, 124, 124);
		g.drawString("\u4f7f\u7528\u5e2e\u52a9(V1.006\u6d4b\u8bd5\u7248)", 64, 5, Graphics.HCENTER | Graphics.TOP);
		g.drawLine(35, 18, 100, 18);
		g.setClip(5, 30, 110, 75);
		// Same write-back clamp as drawAbout, with 30 as the top position.
		if (scrollOffset > 30)
			scrollOffset = 30;
		canvas.drawWrappedText(g, messages, 5, scrollOffset, 110);
		
        
        g.setClip(95, 108, 29, 16); //\u8fd4\u56de\u6309\u94ae
        g.drawImage(buttonImage, 95, 28, 0);
        g.setColor(255, 0, 0);
        g.fillRect(2, 111, 29, 16);
        
        g.setClip(0, 60, GameData.screenWidth, 50);	
        g.setColor(0xff0000);        
        g.setClip(49, 114, 8, 10);
        g.drawImage(arrowImage, 49, 114, 0);
        
    }  

    /**
     * Reveals the logo from left to right at one pixel per 10 ms, so 500 ms shows 50 px and 1280
     * ms covers 128 px. After 2500 ms it drops the logo and opens the main menu.
     */
    private void drawSplash(Graphics g) {
        if (splashStart == 0) {
            splashStart = System.currentTimeMillis();
        }
        if ((System.currentTimeMillis() - splashStart) < 2500) {

            g.setClip(0, 0, (int) ((System.currentTimeMillis() - splashStart) * 200 / 2000), GameData.screenHeight);
            g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            logoImage = null;
            showMainMenu();
        }
    }


	public void onKey(final int k)
    {
		
        // On the splash screen any key skips to the main menu, because skipSplash ignores k.
        if(GameData.screenState == 1)
            handleMenuKey(k);
        else
        if(GameData.screenState == 3 || GameData.screenState == 2)
            adjustScroll(k);
        else
        if(GameData.screenState == 0)
            skipSplash(k);
        else
        if(GameData.screenState == 5)
            handleResponseKey(k);	
    }
	
    /**
     * Any of the listed select keys acts on menuIndex. Keys -4 and -3 step the selection forward
     * or back, wrapping between 0 and 3. Other keys are ignored.
     */
    private void handleMenuKey(final int k)
    {
        switch(k)
        {
        default:
            break;

        case -6:
        case -5:
        case 8:
        case Canvas.KEY_STAR:
        case Canvas.KEY_NUM5:
            if(menuIndex == 3)
            {
                enterGame();
            } else
            if(menuIndex == 2)
            {
                showHelp();
            } else
            if(menuIndex == 1)
            {
                showAbout();
            } else
            if(menuIndex == 0)
            {
                // The canvas is stopped before the midlet exits.
                canvas.stop();
                canvas.midlet.exit();
            }
            break;

        case -4:
            menuIndex++;
            if(menuIndex > 3)
                menuIndex = 0;
            break;

        case -3:
            menuIndex--;
            if(menuIndex < 0)
                menuIndex = 3;
            break;
        }
    }

    private void handleResponseKey(final int k)
    {
        // Acts only while a response code is pending. The code is cleared before any command is
        // queued, so the sending thread never sees it and a second key press does nothing.
        if((k == 8 || k == -7) && GameData.responseCode != null)
        {
            String code = GameData.responseCode;
            GameData.responseCode = null;
            // Codes "77" and "81" queue command 5 and show the seats; "94" queues command 2 and
            // shows the servers. Any other code returns to the main menu.
            if(code.equals("77")) {
                releaseImages();
                CommandQueue.enqueue((byte) 5);
                canvas.hallScreen.showSeats();
            }
            else
            if(code.equals("94")) {
                releaseImages();
                CommandQueue.enqueue((byte) 2);
                canvas.hallScreen.showServers();
            }
            else
            if(code.equals("81")) {
                releaseImages();
                CommandQueue.enqueue((byte) 5);
                canvas.hallScreen.showSeats();
            }
            else {
                releaseImages();
                showMainMenu();
            }
        }
    }

    /**
     * Key 8 or -7 leaves for the main menu. -1 adds 10 to the offset and -2 subtracts 10; only the
     * top position is clamped, and that happens at the next paint.
     */
    private void adjustScroll(int k){
        System.out.println("k=" + k);
        if(k == 8 || k == -7)
			showMainMenu();
		else if(k == -1)
			scrollOffset += 10;
		else if(k == -2)
			scrollOffset -= 10;
		System.out.println("kk=====" + scrollOffset);
    }

    /**
     * Any key skips the splash. logoImage is released here, since the timed path in drawSplash is
     * not taken.
     */
    private void skipSplash(int k){
        releaseImages();
		showMainMenu();
    }

    private void  loadLogoImage(){
        canvas.pendingKey = -1000;
        logoImage = GameCanvas.ensureImage(logoImage, "/logo/cmf.png");
    }

    /**
     * Sets messageText before the images load, so the first paint in state 5 already shows the
     * current response.
     */
    private void loadSystemInfoImages(){
        showResponseMessage();
        backgroundImage = GameCanvas.ensureImage(backgroundImage, "/hall/bg.png");
        buttonImage = GameCanvas.ensureImage(buttonImage, "/button/button.png");
        if(canvas.wrappedLines == null)
            canvas.wrappedLines = new Vector();
        // Each text screen starts with an empty canvas.wrappedLines, created on first use.
        canvas.wrappedLines.removeAllElements();
    }

    /**
     * Resetting frameCount restarts the opening animation each time the menu is shown.
     */
    private void loadTitleImages(){
        menuIndex = 3;
        canvas.frameCount = 0;
        titleImage = GameCanvas.ensureImage(titleImage, "/pic/title.png");
        menuImage = GameCanvas.ensureImage(menuImage, "/pic/menu.png");
        buttonImage = GameCanvas.ensureImage(buttonImage, "/button/button.png");
    }

    private void loadHelpImages(){
    	iconImage = GameCanvas.ensureImage(iconImage, "/pic/icon.png");
    	buttonImage = GameCanvas.ensureImage(buttonImage, "/button/button.png");        
        arrowImage = GameCanvas.ensureImage(arrowImage, "/hall/arrow.png");
        // Starts the help text at its top position, the same value drawHelp clamps to.
        MenuScreen.scrollOffset = 30;
        if(canvas.wrappedLines == null)
            canvas.wrappedLines = new Vector();
        canvas.wrappedLines.removeAllElements();
    }

    private void loadAboutImages(){
        buttonImage = GameCanvas.ensureImage(buttonImage, "/button/button.png");       
        arrowImage = GameCanvas.ensureImage(arrowImage, "/hall/arrow.png");
        // Starts the about text at its top position, the same value drawAbout clamps to.
        MenuScreen.scrollOffset = 22;
        if(canvas.wrappedLines == null)
            canvas.wrappedLines = new Vector();
        canvas.wrappedLines.removeAllElements();
    }

    /**
     * Switches to state 14 and forces a synchronous repaint. The loading box needs no images, so
     * it appears before the slower image loading in the show methods.
     */
    public void beginScreenChange() {
        canvas.scene = canvas.startScreen;
        GameData.screenState = 14; // (byte)14
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public void showSplash() {
        beginScreenChange();
        loadLogoImage();
        GameData.screenState = 0;
        canvas.scene = canvas.startScreen;
    }

   /**
    * Does not release images itself. Its callers release them first, or rely on loadTitleImages
    * reusing the ones already held.
    */
   public void showMainMenu() {
        beginScreenChange();
        loadTitleImages();
        GameData.screenState = 1;
        canvas.scene = canvas.startScreen;
      
       // the command is queued only the first time the main menu is shown
       if(!hintShown)
    	{
    		CommandQueue.enqueue((byte)17);
			hintShown = true;				
    	}
	
    }

    /**
     * Builds the message screen for the current GameData.responseCode. handleResponseKey later
     * consumes that code.
     */
    public void showSystemInfo(){
        releaseImages();
        beginScreenChange();
        loadSystemInfoImages();
        GameData.screenState = 5;
        canvas.scene = canvas.startScreen;
    }

    /**
     * Hands control to the account screen's form after freeing this screen's images.
     */
    private void enterGame() {
        releaseImages();
        canvas.accountScreen.showForm();
    }

    private void showHelp(){
        releaseImages();
        beginScreenChange();
        loadHelpImages();
        GameData.screenState = 2;
        canvas.scene = canvas.startScreen;
    }

    private void showAbout(){
        releaseImages();
        beginScreenChange();
        loadAboutImages();
        GameData.screenState = 3;
        canvas.scene = canvas.startScreen;
    }

   /**
    * Maps the pending response code to messageText without clearing the code. "L5" and any
    * unlisted code keep the previous text. When any code is present the message queue is emptied,
    * and with no code nothing changes.
    */
   private void showResponseMessage(){
        
    	if(GameData.responseCode != null)
        {
            if(GameData.responseCode.equals("01"))
            {
                messageText = "\u7528\u6237\u540d\u5df2\u88ab\u6ce8\u518c[01]";
            } else
            if(GameData.responseCode.equals("02"))
            {
                messageText = "\u7528\u6237\u8d26\u53f7\u6216\u5bc6\u7801\u9519\u8bef[02]";
            } else
            if(GameData.responseCode.equals("71"))
            {
                messageText = "\u7528\u6237\u5df2\u7ecf\u6389\u7ebf[71]";
            } else
            if(GameData.responseCode.equals("72"))
            {
                messageText = "\u7528\u6237\u5728\u5176\u5b83\u4f4d\u7f6e\u767b\u9646[72]";
            } else            
            if(GameData.responseCode.equals("80"))
            {
                messageText = "\u7528\u6237\u5728\u5176\u5b83\u4f4d\u7f6e\u767b\u9646[80]";
            } else
            if(GameData.responseCode.equals("81"))
            {
                messageText = "\u7528\u6237\u5165\u5ea7\u6216\u79bb\u5ea7\u51fa\u73b0\u51b2\u7a81,\u4e5f\u53ef\u80fd\u662f\u7528\u6237\u5728\u5176\u5b83\u4f4d\u7f6e\u767b\u9646[81]";
            } else
            if(GameData.responseCode.equals("82"))
            {
                messageText = "\u4e3e\u624b\u65f6\u6ca1\u6709\u63d0\u4ea4\u6b63\u786e\u7684UserID\u6216\u684c\u53f7[82]";
            } else
            if(GameData.responseCode.equals("83"))
            {
                messageText = "\u7533\u8bf7\u5ea7\u4f4d\u65f6\u6ca1\u6709\u63d0\u4ea4\u6b63\u786e\u7684UserID[83]";
            } else
            if(GameData.responseCode.equals("84"))
            {
                messageText = "\u53d1\u9001\u7528\u6237\u6d88\u606f\u5931\u8d25[84]";
            } else
            if(GameData.responseCode.equals("91"))
            {
                messageText = "\u4f20\u5165\u7684\u6d88\u606f\u683c\u5f0f\u89e3\u6790\u9519\u8bef[91]";
            } else
            if(GameData.responseCode.equals("92"))
            {
                messageText = "\u65e0\u6cd5\u8bc6\u522b\u7684\u6d88\u606f\u5934[92]";
            } else
            if(GameData.responseCode.equals("93"))
            {
                messageText = "\u670d\u52a1\u5668\u65e0\u6cd5\u751f\u6210\u6b63\u786e\u7684UserID[93]";
            } else
            if(GameData.responseCode.equals("94"))
            {
                messageText = "\u65e0\u6cd5\u751f\u6210\u6709\u6548\u7684UserID[94]";
            } else
            if(GameData.responseCode.equals("95"))
            {
                messageText = "\u8be5\u8d26\u53f7\u5df2\u88ab\u6ce8\u518c[95]";
            } else
            if(GameData.responseCode.equals("L1"))
            {
                messageText = "\u7528\u6237\u9a8c\u8bc1\u5931\u8d25[L1]";
            } else
            if(GameData.responseCode.equals("L2"))
            {
                messageText = "\u6570\u636e\u5e93\u4e2d\u6ca1\u6709\u8be5\u7528\u6237\u7684\u4fe1\u606f[L2]";
            } else
            if(GameData.responseCode.equals("L3"))
            {
                messageText = "\u7528\u6237\u5df2\u5728\u5927\u5385\u5f53\u4e2d[L3]";
            } else
            if(GameData.responseCode.equals("L4"))
            {
                messageText = "\u672a\u77e5\u9519\u8bef[L4]";
            } else
            if(GameData.responseCode.equals("L5"))
            {
                // L5 leaves the current message unchanged
            } else
            if(GameData.responseCode.equals("0"))
            {
                messageText = "\u7f51\u7edc\u8fde\u63a5\u8d85\u65f6[0]";
            } else
            if(GameData.responseCode.equals("30"))
            {
                messageText = "\u7528\u6237\u6ce8\u518c\u6210\u529f[30]";
            } else
            if(GameData.responseCode.equals("32"))
            {
                messageText = "\u670d\u52a1\u5668\u8fd4\u56de\u6d88\u606f\u4e0d\u80fd\u89e3\u6790[32]";
            } else
            if(GameData.responseCode.equals("70"))
            {
                messageText = "\u7528\u6237\u5728\u5176\u5b83\u4f4d\u7f6e\u767b\u9646[70]";
            } else
            if(GameData.responseCode.equals("77"))
            {
                messageText = "\u5bf9\u624b\u6389\u7ebf[77]";
            }
            GameData.messageQueue.removeAllElements();
        }

         
    }

    /**
     * Called by tick while the main menu is shown; it does nothing.
     */
    public void idle(){
    }		
}
