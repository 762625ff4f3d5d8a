public final class GameResult {
    public int score;
    public int level;
    public int lines;
    public int rate;
    public int pace;
    public int tenths;
    public boolean newBest;

    public GameResult(int score, int level, int lines, long playTime) {
        this.score = score;
        this.level = level;
        this.lines = lines;
        // rate is 0 unless lines is positive; score 10000 at level 50 gives 50000000 / 1789110 =
        // 27. The product is taken in long: in a long game score times level times 100 passes the
        // int range.
        this.rate = (this.lines > 0 ? (int) ((long) this.score * this.level * 100 / 1789110) : 0);
        // With score 10000 and rate 27 this is 10000 / 1205 = 8.
        this.pace = (this.score / (1192 + this.rate / 2));
        this.tenths = ((int) (playTime / 100L));

        this.newBest = false;
        switch (TetrisScreen.mode) {
        case 0:
            // Ties also count as a new best and overwrite the stored level, lines, rate and pace.
            if (this.score >= TetrisScreen.bestScoreMode0) {
                TetrisScreen.bestScoreMode0 = this.score;
                TetrisScreen.bestLevelMode0 = this.level;
                TetrisScreen.bestLinesMode0 = this.lines;
                TetrisScreen.bestRateMode0 = this.rate;
                TetrisScreen.bestPaceMode0 = this.pace;
                this.newBest = true;
            }
            break;

        case 1:
            if (this.score >= TetrisScreen.bestScoreMode1) {
                TetrisScreen.bestScoreMode1 = this.score;
                TetrisScreen.bestLevelMode1 = this.level;
                TetrisScreen.bestLinesMode1 = this.lines;
                this.newBest = true;
            }
            break;

        case 2:
            // Lower time wins here, and only when lines is not positive.
            if ((this.lines <= 0) && (this.tenths <= TetrisScreen.bestTimeMode2)) {
                TetrisScreen.bestTimeMode2 = this.tenths;
                TetrisScreen.bestScoreMode2 = this.score;
                this.newBest = true;
            }
            break;
        }

        // Preferences are saved for every result, new best or not.
        bluelava.savePrefs();
    }
}
