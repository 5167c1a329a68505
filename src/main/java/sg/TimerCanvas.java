package sg;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Canvas for timer usage.
 */
public class TimerCanvas extends Canvas implements CommandListener {
    
    private static final int VIBRATE_LONG = 500;
    
    private static final int VIBRATE_SHORT = 100;
    
    private static final int VIBRATE_PAUSE = 500;
    
    private static final byte STOPPED = 0;
    
    private static final byte RUNNING = 1;
    
    private static final byte PAUSED = 2;

    private static final byte ALARM = 3;
    
    private byte state = STOPPED;
    
    private byte[] time = new byte[6];
    
    private byte[] originalTime = new byte[6];
    
    /**
     * Largest value per digit of hh:mm:ss. Tens of minutes and tens of seconds stop at 5, so hours
     * run from 00 to 99.
     */
    private byte[] timeMax = new byte[] {9, 9, 5, 9, 5, 9};
    
    /**
     * The cursor starts on the tens-of-seconds digit.
     */
    private byte currentPos = 4;
    
    private SgTimer sgTimer;

    private Player player;
    
    private int alarmVolume = 100;
    
    private Command startCommand = new Command("Start/Stop", Command.SCREEN,
            1);

    private Command resetCommand = new Command("Reset timer", Command.SCREEN,
            2);

    private Command exitCommand = new Command("Exit", Command.SCREEN,
            3);
        
    private MyTimerTask timerTask;

    /**
     * Runs each new task; cancelled in timerQuit.
     */
    private Timer timer = new Timer();

    /**
     * Timer task that counts the time down once a second.
     * 
     */
    private static class MyTimerTask extends TimerTask {
       
        final TimerCanvas canvas;
        
        private MyTimerTask(final TimerCanvas canvas) {
            this.canvas = canvas;
        }
        
        /**
         * {@link TimerTask#run()}.
         */
        public void run() {
            // The tick itself sets RUNNING, because timerContinue only schedules the task and
            // leaves state unchanged.
            canvas.state = RUNNING;
            // Counts down first and then tests for zero, so the alarm fires on the tick that
            // reaches 00:00:00. A start from 00:00:00 alarms on the first tick.
            if (!"00:00:00".equals(canvas.getCurrentTimeString())) {
                canvas.changeDigit(false, 5);
            }
            if ("00:00:00".equals(canvas.getCurrentTimeString())) {
                canvas.timerFinished(true);
            } else {
                canvas.repaint();
            }
        }
        
        /**
         * {@link TimerTask#cancel()}
         * 
         */
        public boolean cancel() {
            return super.cancel();
        }
        
        public byte getState() {
            return canvas.state;
        }
    }

    /**
     * Constructor.
     * @param sgTimer Timer.
     */
    public TimerCanvas(final SgTimer sgTimer) {
        this.sgTimer = sgTimer;
        addCommand(startCommand);
        addCommand(resetCommand);
        addCommand(exitCommand);
        setCommandListener(this);
    }
    
    /**
     * {@link CommandListener#commandAction(Command, Displayable)}.
     */
    public void commandAction(Command command, Displayable displayable) {
        // While the alarm sounds, any command only silences it.
        if (state == ALARM) {
            stopAlarm();
        } else if (command == startCommand) {
            timerStart();
        } else if (command == resetCommand) {
            timerFinished(false);
        } else if (command == exitCommand) {
            sgTimer.quitApp();
        }
    }
    
    /**
     * {@link Canvas#keyReleased(int)}.
     */
    protected void keyReleased(int keyCode) {
    }
    
    /**
     * {@link Canvas#keyRepeated(int)}.
     */
    protected void keyRepeated(int keyCode) {
    }
    
    /**
     * {@link Canvas#keyPressed(int)}.
     */
    protected void keyPressed(int keyCode) {
        int gameAction = SgActionUtil.getSgGameAction(this, keyCode);

        if (state == ALARM) {
            // Keys with a negative code and no mapped action are ignored here. Other keys stop the
            // alarm unless they change the volume.
            if (gameAction != 0 || keyCode >= 0) {
                // The value is compared with both key codes (KEY_NUM3, KEY_STAR) and game actions
                // (FIRE, UP).
                switch (gameAction) {
                case Canvas.KEY_NUM3:
                    updateAlarmVolume(4);
                    break;
                case Canvas.KEY_NUM9:
                    updateAlarmVolume(-4);
                    break;
                default:
                    stopAlarm();
                    break;
                }
            }
        } else if (state == RUNNING) {
            switch (gameAction) {
            case Canvas.FIRE:
                timerStart();
                break;
            case Canvas.KEY_STAR:
                currentTimeLeft();
                break;
            }
        } else {
            switch (gameAction) {
            case Canvas.FIRE:
                timerStart();
                break;
            case Canvas.KEY_NUM0:
                sgTimer.showCalendar();
                break;
            case Canvas.UP:
                changeCurrentDigit(true);
                break;
            case Canvas.DOWN:
                changeCurrentDigit(false);
                break;
            case Canvas.RIGHT:
                changeCurrentPos(true);
                break;
            case Canvas.LEFT:
                changeCurrentPos(false);
                break;
            case Canvas.KEY_NUM3:
                updateAlarmVolume(4);
                break;
            case Canvas.KEY_NUM9:
                updateAlarmVolume(-4);
                break;
            }
        }
        repaint();
    }

    /**
     * Update the alarm volume.
     * @param alarmVolumeChange gain
     */
    private void updateAlarmVolume(int alarmVolumeChange) {
        // Clamped to 0..100. With steps of 4, going from 100 to 0 takes 25 presses.
        alarmVolume += alarmVolumeChange;
        if (alarmVolume > 100) {
            alarmVolume = 100;
        } else if (alarmVolume < 0) {
            alarmVolume = 0;
        }
        // A live player gets the new level at once. Otherwise the level is applied in
        // createPlayer.
        if (player != null) {
            VolumeControl vc = (VolumeControl) player
                    .getControl("VolumeControl");
            vc.setLevel(alarmVolume);
        }
    }

    /**
     * Tells the user the minutes left by vibrating: long vibrations for the
     * tens digit, short ones for the ones digit.
     */
    private void currentTimeLeft() {
        // Only the minute digits are reported. Hours and seconds are not.
        int minTensDigit = time[2];
        int minDigits = time[3];
        vibrateLoop(minTensDigit, VIBRATE_LONG);
        vibrateLoop(minDigits, VIBRATE_SHORT);
    }
    
    /**
     * Vibrator loop.
     * @param timesToVibrate times should vibrate once
     * @param vibrationDuration vibration duration
     */
    private void vibrateLoop(final int timesToVibrate, final int vibrationDuration) {
        // Sleeps on the calling thread, so the caller is blocked for the whole pattern. For 23
        // minutes: 2 x (500+500) + 3 x (100+500) = 3800 ms.
        for (int i = 0; i < timesToVibrate; i++) {
            Display.getDisplay(sgTimer).vibrate(vibrationDuration);
            try {
                Thread.sleep(vibrationDuration + VIBRATE_PAUSE);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Change state between RUNNING and PAUSED state.
     */
    private void timerStart() {
        if (timerTask == null) {
            // The set value is saved only on a fresh start (no task), so a reset or finish
            // restores what the user entered.
            for (int i = 0; i < time.length; i++) {
                originalTime[i] = time[i];
            }
            timerContinue();
            return;
        } else {
            // getState reads the canvas state, not the task's own state. A paused task stays
            // non-null, so this branch resumes it.
            switch (timerTask.getState()) {
            case STOPPED:
                timerContinue();
                break;
            case RUNNING:
                timerPause();
                break;
            case PAUSED:
                timerContinue();
                break;
            }
        }
    }
    
    /**
     * Creates alarm player.
     * @throws Exception if the player cannot be created.
     */
    private void createPlayer() throws Exception {
        player = Manager.createPlayer(this.getClass().getResourceAsStream(
                "/alarm.mid"), "audio/midi");
        player.realize();
        player.addPlayerListener(new PlayerListener() {
            public void playerUpdate(Player player, String event,
                    Object eventData) {
                // When the tune stops, ends or closes, the screen leaves ALARM without a key
                // press.
                if ((event == PlayerListener.STOPPED)
                        || (event == PlayerListener.END_OF_MEDIA)
                        || (event == PlayerListener.CLOSED)) {
                    state = TimerCanvas.STOPPED;
                    repaint();
                }
            }
        });
        VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
        vc.setLevel(alarmVolume);
    }

    /**
     * Play alarm sound according to current volume.
     */
    private void playAlarm() {
        // Releases any earlier player before a new one is created, so only one exists at a time.
        stopAlarm();
        state = ALARM;
        Display.getDisplay(sgTimer).vibrate(2000);
        try {
            createPlayer();
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Stops and cleans alarm player.
     */
    private void stopAlarm() {
        state = STOPPED;
        if (player != null) {
            try {
                // deallocate and clearing the field still run if stop throws.
                player.stop();
            } catch (MediaException e) {
                e.printStackTrace();
            }
            player.deallocate();
            player.close();
        }
        // A null player makes later volume changes skip the VolumeControl call.
        player = null;
        System.gc();
        repaint();
    }
    
    /**
     * Finishes the timer. Start alarm if not reseted.
     * @param startPlayingAlarm true if alarm is going to start, else false.
     */
    private void timerFinished(final boolean startPlayingAlarm) {
        state = STOPPED;
        // Does nothing when no task exists, so a reset while stopped leaves the shown time
        // unchanged.
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
            System.gc();
            if (startPlayingAlarm) {
                // playAlarm first runs stopAlarm, which sets STOPPED, and then sets ALARM. When
                // called from run() this happens on the timer thread.
                playAlarm();
            }
            // Restores the entered time after the countdown, so the same interval can be started
            // again.
            for (int i = 0; i < time.length; i++) {
                time[i] = originalTime[i];
            }
            repaint();
        }
    }
    
    /**
     * Cancels timer if currently running or paused.
     */
    public void timerQuit() {
        state = STOPPED;
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
            System.gc();
        }
        timer.cancel();
    }
    
    /**
     * Pause timer.
     */
    private void timerPause() {
        Display.getDisplay(sgTimer).vibrate(VIBRATE_LONG);
        state = PAUSED;
        // The reference is kept after cancel, so isRunning() stays true and the next start resumes
        // from the remaining time.
        timerTask.cancel();
    }
    
    /**
     * Start timer.
     */
    private void timerContinue() {
        Display.getDisplay(sgTimer).vibrate(VIBRATE_SHORT);
        // A new task is made on each resume, since a cancelled TimerTask cannot be scheduled
        // again.
        timerTask = null;
        System.gc();
        timerTask = new MyTimerTask(this);
        // The delay is zero, so the first decrement happens at once, then one every 1000 ms.
        timer.scheduleAtFixedRate(timerTask, 0, 1000);
    }
    
    /**
     * Changes the current position to next digit.
     * @param add true if moving to the next position, else false.
     */
    private void changeCurrentPos(final boolean add) {
        if (add) {
            currentPos++;
            // Wraps past the last digit back to the first, keeping currentPos in 0..5.
            switch (currentPos) {
            case 6: currentPos = 0; break;
            }
        } else {
            currentPos--;
            switch (currentPos) {
            case -1: currentPos = 5; break;
            }
        }
    }
    
    /**
     * Change current digit of the active position.
     * @param add true if changing upwards, else false.
     */
    private void changeCurrentDigit(final boolean add) {
        // Digits can be edited only when no task exists, never while running or paused.
        if (timerTask == null) {
            changeDigit(add, currentPos);
        }
    }
    
    /**
     * Changes digit on digitPos.
     * @param add true if changing upwards, else false.
     * @param digitPos digit position.
     */
    private void changeDigit(final boolean add, int digitPos) {
        // Adds or subtracts one at digitPos and carries or borrows into the digit to its left. For
        // example, counting down from 00:01:00 at position 5 gives 00:00:59. Position 0 wraps
        // between 0 and 9 with no carry.
        byte res = time[digitPos];
        if (add) {
            res++;
        } else {
            res--;
        }
        byte digitMax = timeMax[digitPos];
        if (res > digitMax) {
             res = 0;
            if (digitPos > 0) {
                changeDigit(true, digitPos - 1);
            }
        } else if (res < 0) {
            res = digitMax;
            if (digitPos > 0) {
                changeDigit(false, digitPos - 1);
            }
        }
        time[digitPos] = res;
    }

    /**
     * Creates the current time string.
     * @return the current time in form 'hh:mm:ss' as {@link String}.
     */
    private String getCurrentTimeString() {
        // Each byte is appended as a decimal number. Digits from 0 to 9 give exactly eight
        // characters, which the zero test in run() and getCurrentIdx depend on.
        return new StringBuffer().
                append(time[0]).append(time[1]).append(':').
                append(time[2]).append(time[3]).append(':').
                append(time[4]).append(time[5]).toString();
    }
    
    /**
     * Return the current digit for the current position.
     * @return current digit as {@link String}.
     */
    private String getCurrentDigitString() {
        int currentIdx = getCurrentIdx();
        return getCurrentTimeString().substring(currentIdx, currentIdx + 1);
    }
    
    /**
     * Return the index in the time string for the current position. 
     * @return corresponding string index.
     */
    private int getCurrentIdx() {
        int currentIdx = currentPos;
        // Skips the colons. Positions 0..5 map to string indexes 0, 1, 3, 4, 6, 7.
        switch (currentPos) {
        case 2:
        case 3: currentIdx++; break;
        case 4:
        case 5: currentIdx += 2; break;
        }
        return currentIdx;
    }
    
    /**
     * {@link Canvas#paint(Graphics)}.
     */
    protected void paint(Graphics graphics) {
        int screenWidth = getWidth();
        int screenHeight = getHeight();
        // clear whole canvas
        graphics.setColor( 255, 255, 255);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
        graphics.setFont(f);
        String timeString = getCurrentTimeString();
        String statusString = getCurrentStatusString();
        // Order matters. The highlighted digit must be painted after the full time string so it
        // lands on top.
        paintTime(graphics, screenHeight/2, timeString);
        paintCurrentDigit(graphics, screenHeight/2, timeString);
        // The status line sits one large-font height below the time baseline.
        paintStatus(graphics, screenHeight/2 + f.getHeight(), statusString);
        paintAlarmVolume(graphics, screenWidth, screenHeight);
        paintCalendarMessage(graphics);
    }

    /**
     * Renders alarm volume instructions and small volume bar to right border of
     * screen.
     * @param graphics graphics object
     * @param screenWidth screen width
     * @param screenHeight screen height
     */
    private void paintAlarmVolume(Graphics graphics, int screenWidth, int screenHeight) {
        final Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM);
        graphics.setFont(f);
        graphics.setColor(0, 0, 0);
        final int textHeight = f.getHeight();
        final int rectWidth = f.stringWidth("9") - 1;
        // Calculate filling rectangle volume position.
        final int rectTop = textHeight;
        // Leaves one text height above the bar and two below for the labels. For example, height
        // 320, text height 20 and volume 50 give a bar of 259 with fill 129 starting at y 150.
        final int rectHeight = screenHeight - textHeight * 3 - 1;
        // Integer division rounds the fill down.
        int fillHeight = (rectHeight * alarmVolume) / 100;
        int fillTop = rectTop + rectHeight - fillHeight;
        // Render.
        graphics.drawString("volume up: 3", screenWidth - 1, 0,
                Graphics.RIGHT | Graphics.TOP);
        graphics.drawString("volume down: 9", screenWidth - 1,
                screenHeight - textHeight, Graphics.RIGHT | Graphics.BOTTOM);
        graphics.drawRect(screenWidth - rectWidth - 2, rectTop, rectWidth,
                rectHeight);
        graphics.fillRect(screenWidth - rectWidth - 2, fillTop, rectWidth,
                fillHeight);
    }

    /**
     * Returns the current status of the timer.
     * @return current status of the timer as {@link String}.
     */
    private String getCurrentStatusString() {
        switch (state) {
        case STOPPED: return "STOPPED";
        case RUNNING: return "RUNNING";
        case PAUSED: return "PAUSED";
        case ALARM: return "ALARM";
        }
        return "?";
    }
    
    /**
     * Paints the current time without highlighting.
     * @param graphics
     */
    private void paintTime(Graphics graphics, int vertPos, String timeString) {
        Font f = graphics.getFont();
        int timeStringWidth = f.stringWidth(timeString);
        int timeStringPos = (getWidth() - timeStringWidth) / 2;
        graphics.setColor(0, 0, 0);
        graphics.drawString(timeString, timeStringPos, vertPos,
                Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * Highlights the current digit. 
     * @param graphics
     */
    private void paintCurrentDigit(Graphics graphics, int vertPos, String timeString) {
        Font f = graphics.getFont();
        int timeStringWidth = f.stringWidth(timeString);
        int timeStringPos = (getWidth() - timeStringWidth) / 2;
        graphics.setColor(255, 0, 0);
        String digitStr = getCurrentDigitString();
        int currentIdx = getCurrentIdx();
        // The x offset is the width of the text before the digit. The red digit is drawn over the
        // black one drawn by paintTime.
        int digitPos = timeStringPos + f.stringWidth(timeString.substring(0, currentIdx));
        graphics.drawString(digitStr, digitPos, vertPos,
                Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * Paints the status string.
     * @param graphics
     * @param vertPos
     * @param statusString
     */
    private void paintStatus(Graphics graphics, int vertPos, String statusString) {
        Font f = graphics.getFont();
        int statusStringWidth = f.stringWidth(statusString);
        int statusStringPos = (getWidth() - statusStringWidth) / 2;
        graphics.setColor(0, 0, 0);
        graphics.drawString(statusString, statusStringPos, vertPos,
                Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * Paints the calendar view -instructions.
     * @param graphics
     */
    private void paintCalendarMessage(Graphics graphics) {
        final String msg = "Press '0' to show calendar";
        final Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM);
        final int strWidth = f.stringWidth(msg);
        final int calendarMsgPos = (getWidth() - strWidth) / 2;
        graphics.setFont(f);
        graphics.setColor(0, 0, 0);
        graphics.drawString(msg, calendarMsgPos, getHeight(),
                Graphics.LEFT | Graphics.BOTTOM);
    }
    
    /**
     * Returns the current time.
     * @return time as byte array.
     */
    public byte[] getTime() {
        return time;
    }
    
    /**
     * Sets the current time.
     * @param time time as byte array.
     */
    public void setTime(byte[] time) {
        // The array is used as given, not copied. It must hold six digits, each within timeMax.
        this.time = time;
    }

    /**
     * Returns timer's original time.
     * @return time as byte array.
     */
    public byte[] getOriginalTime() {
        return originalTime;
    }

    /**
     * Sets original time.
     * @param originalTime time as byte array.
     */
    public void setOriginalTime(byte[] originalTime) {
        this.originalTime = originalTime;
    }
    
    /**
     * Checks running and paused status.
     * @return true if timer is running or paused, else false.  
     */
    public boolean isRunning() {
        // True while running or paused, since a paused timer keeps its task.
        if (timerTask != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns alarm volume.
     * @return a volume.
     */
    public int getAlarmVolume() {
        return alarmVolume;
    }

    /**
     * Set new alarm volume.
     * @param alarmVolume new volume.
     */
    public void setAlarmVolume(int alarmVolume) {
        this.alarmVolume = alarmVolume;
    }

    /**
     * Set running state.
     * @param running true if new state running, else false.
     */
    public void setRunning(boolean running) {
        if (running) {
            // Restores a paused timer. The task is created but not scheduled, so the next start
            // resumes it instead of saving a new original time.
            timerTask = new MyTimerTask(this);
            state = PAUSED;
        } else {
            timerTask = null;
            System.gc();
        }
    }
}
