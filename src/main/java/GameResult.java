public final class GameResult {
    public int score;
    public int lines;
    public int speed;
    public int rate;
    public int pace;
    public int seconds;
    public boolean newBest;

    public GameResult(int paramInt1, int paramInt2, int paramInt3, long paramLong) {
        this.score = paramInt1;
        this.lines = paramInt2;
        this.speed = paramInt3;
        // rate is 0 unless speed is positive; score 10000 with 50 lines gives 50000000 / 1789110 =
        // 27. The product is taken in long: in a long game score times lines times 100 passes the
        // int range.
        this.rate = (this.speed > 0 ? (int) ((long) this.score * this.lines * 100 / 1789110) : 0);
        // With score 10000 and rate 27 this is 10000 / 1205 = 8.
        this.pace = (this.score / (1192 + this.rate / 2));
        this.seconds = ((int) (paramLong / 100L));

        this.newBest = false;
        switch (TetrisScreen.mode) {
        case 0:
            // Ties also count as a new best and overwrite the stored line, speed, rate and pace.
            if (this.score >= TetrisScreen.bestScoreMode0) {
                TetrisScreen.bestScoreMode0 = this.score;
                TetrisScreen.bestLinesMode0 = this.lines;
                TetrisScreen.bestSpeedMode0 = this.speed;
                TetrisScreen.bestRateMode0 = this.rate;
                TetrisScreen.bestPaceMode0 = this.pace;
                this.newBest = true;
            }
            break;

        case 1:
            if (this.score >= TetrisScreen.bestScoreMode1) {
                TetrisScreen.bestScoreMode1 = this.score;
                TetrisScreen.bestLinesMode1 = this.lines;
                TetrisScreen.bestLevelMode1 = this.speed;
                this.newBest = true;
            }
            break;

        case 2:
            // Lower time wins here, and only when speed is not positive.
            if ((this.speed <= 0) && (this.seconds <= TetrisScreen.bestTimeMode2)) {
                TetrisScreen.bestTimeMode2 = this.seconds;
                TetrisScreen.bestScoreMode2 = this.score;
                this.newBest = true;
            }
            break;
        }

        // Preferences are saved for every result, new best or not.
        bluelava.savePrefs();
    }
}
