/*
 * Builds a tappable Yacht score sheet inside this layout: a 16-row by 5-column grid of text cells,
 * a dice strip above it after a roll, and a rolls-remaining bar below it. The hosting context must
 * be the Yacht activity. The constructor reads the player names, the current player and the stored
 * score matrix from it, and tap handling writes back through setScore and updatePlayersTotals. A
 * tap on an empty category cell of the current player scores the held dice with calculateScore. A
 * later tap on another empty cell in the same view clears the earlier pick, so the view keeps only
 * the newest choice.
 */
package com.calvorio.games.popdice.games;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.calvorio.games.popdice.R;

import java.util.ArrayList;
import java.util.Arrays;

public class YachtScorecard extends LinearLayout implements View.OnClickListener, SelectedDiceClickListener {
    private TableLayout scoreTable;
    /**
     * Cells indexed [row][column]. Row 0 holds player names and rows 1-15 the categories in
     * rowLabels. Column 0 holds the labels and columns 1-4 hold up to four players.
     */
    private TextView[][] textViews = new TextView[16][5];
    /**
     * Indexed by grid row; the blank first entry labels the header row.
     */
    private String[] rowLabels = {" ", "Ones", "Twos", "Threes", "Fours", "Fives",
            "Sixes", "Bonus", "3 of a kind", "4 of a kind", "Full House",
            "Sm. Straight", "Big Straight", "The Yacht", "Chance", "Total"};
    private Yacht mYacht;
    private int mRollCount;
    /**
     * The dice being scored. This is the same array the caller passed in, so sorting it in
     * calculateScore reorders the caller's array too.
     */
    private int[] mRolls;
    private int mNumPlayers;

    /**
     * Category last scored from this view, or -1 before any tap; it lets a later tap move the
     * pick.
     */
    private int savedRow = -1;

    public YachtScorecard(Context ctx, int[] selectedDice, int rollCount)
    {
        super(ctx);
        // This cast throws ClassCastException unless the hosting context is the Yacht activity.
        mYacht = (Yacht)ctx;
        ArrayList<String> players = mYacht.getModerator().getAllPlayerNames();
        mRolls = selectedDice;
        mNumPlayers = players.size();
        mRollCount = rollCount;

        scoreTable = new TableLayout(ctx);
        // With no roll yet there are no dice to show, so the dice strip is added only after a
        // roll.
        if(rollCount > 0)
        {
            TableRow rollRow = new TableRow(ctx);
            rollRow.setBackgroundColor(Color.BLACK);
            SelectedDiceView diceRow = new SelectedDiceView(ctx);
            diceRow.setSelectedDice(selectedDice);
            diceRow.setRolls(new int[5]);
            diceRow.setNumDice(selectedDice.length);
            diceRow.setSelectedDiceClickListener(this);
            TableRow.LayoutParams trl = new TableRow.LayoutParams();
            // Spans all five columns so the strip is not squeezed into the label column.
            trl.span = 5;
            diceRow.setLayoutParams(trl);

            rollRow.addView(diceRow);
            scoreTable.addView(rollRow);
        }

        setBackgroundColor(Color.WHITE);
        setPadding(0,0,0,0);
        int[][] scores = mYacht.getScores();
        for(int i=0; i<16; i++)
        {
            TableRow tr = new TableRow(ctx);
            for(int j=0; j<5; j++)
            {
                //Create the grid
                textViews[i][j] = new TextView(ctx);
                textViews[i][j].setTextColor(Color.BLACK);
                textViews[i][j].setBackgroundDrawable(getResources().getDrawable(R.drawable.yacht_score_box));
                textViews[i][j].setGravity(Gravity.CENTER);
                textViews[i][j].setSingleLine();
                textViews[i][j].setOnClickListener(this);
                // Packs row and column into the id as row*10+column, e.g. row 3, column 2 gives
                // 32. onClick decodes it, which works only while there are fewer than 10 columns.
                textViews[i][j].setId(i * 10 + j);

                //Set the bold on the right row
                if(i == 7 || i == 15)
                {
                    // Rows 7 and 15 are Bonus and Total, which hold sums rather than player
                    // choices.
                    textViews[i][j].setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
                }

                //Set text values
                if(j == 0)
                {
                    textViews[i][j].setWidth(95);
                    textViews[i][j].setText(rowLabels[i]);
                }
                else
                {
                    textViews[i][j].setWidth(100);
                    if(i == 0)
                    {
                        // Columns past the number of players stay blank, e.g. with two players
                        // columns 3 and 4 show a space.
                        if(j < mNumPlayers + 1)
                        {
                            // Highlights the player whose turn it is. The moderator's index is
                            // 0-based and the column is 1-based.
                            if(mYacht.getModerator().getCurrentPlayerIndex() == j - 1)
                            {
                                textViews[i][j].setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
                                textViews[i][j].setTextColor(Color.rgb(240, 70, 70));
                            }
                            textViews[i][j].setText(players.get(j-1));
                        }
                        else
                        {
                            textViews[i][j].setText(" ");
                        }
                    }
                    else
                    {
                        // The score matrix is [player][category], so column j and row i read
                        // scores[j-1][i-1]. The value -1 marks an unused category and is shown as
                        // a single space, which onClick treats as open.
                        if(scores[j-1][i-1] == -1)
                        {
                            textViews[i][j].setText(" ");
                        }
                        else
                        {
                            textViews[i][j].setText(String.valueOf(scores[j-1][i-1]));
                        }

                    }
                }
                tr.addView(textViews[i][j]);
            }
            scoreTable.addView(tr);
        }

        TableRow rollRow = new TableRow(ctx);
        rollRow.setBackgroundColor(Color.BLACK);
        TextView rollRowText = new TextView(ctx);
        rollRowText.setTextColor(Color.WHITE);
        // With three rolls per turn, rollCount 1 shows 2 rolls remaining.
        rollRowText.setText("Rolls Remaining: " + (3-rollCount));
        rollRowText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
        rollRowText.setPadding(10,10,0,10);
        rollRow.addView(rollRowText);
        scoreTable.addView(rollRow);

        this.addView(scoreTable);
    }

    /**
     * Dice in the scorecard strip are display only; both dice callbacks just return false.
     */
    public boolean onDiceClick(int i, boolean selected) {
        return false;
    }

    public boolean onDiceLongClick(int i, boolean selected) {
        return false;
    }

    public void onClick(View view) {
        // Before the first roll there are no dice to score, so every tap is ignored.
        if(mRollCount == 0) return;

        TextView tView = (TextView)view;
        int id = view.getId();
        // Decodes the constructor's id. For id 32, player = 2-1 = 1 and category = (32-1)/10 - 1 =
        // 2, the Threes row. Subtracting player from the id always leaves row*10+1, so the
        // division yields the row.
        int player = id % 10 - 1;
        int category = (id - player) / 10 - 1;
        int currPlayer = mYacht.getModerator().getCurrentPlayerIndex();

        if(player == -1) return;
        if(player != currPlayer) return;
        // Skips the header row (-1) and the computed Bonus (6) and Total (14) rows.
        if(category == -1 || category == 6 || category == 14) return;
        // Only blank cells can be scored, so a filled category is never overwritten.
        if(!tView.getText().equals(" ")) return;
        Integer score = calculateScore(category, mRolls);

        tView.setText(score.toString());
        //Reset the old category that we clicked to blank
        if(savedRow >= 0)
        {
            mYacht.setScore(player, savedRow, -1);
            textViews[savedRow + 1][player + 1].setText(" ");
        }

        savedRow = category;
        mYacht.setScore(player, category, score);

        //Now create the total in row 15
        int total = mYacht.updatePlayersTotals(currPlayer);
        textViews[15][currPlayer + 1].setText(String.valueOf(total));
    }

    /**
     * Scores category index id from the field mRolls. The count-based categories need every die in
     * 1-6, because a face indexes a six-slot count array. An id with no branch, such as 6 (Bonus),
     * scores 0.
     */
    private Integer calculateScore(int id, int[] rolls)
    {
        int score = 0;
        // Ones through Sixes (ids 0-5) add the face value once per matching die, e.g. Twos on
        // 2,2,5,2,6 gives 6.
        if(id == 0)
        {
            for(int i=0; i<mRolls.length; i++)
            {
                if(mRolls[i] == 1)
                    score += 1;
            }
        }
        if(id == 1)
        {
            for(int i=0; i<mRolls.length; i++)
            {
                if(mRolls[i] == 2)
                    score += 2;
            }
        }
        if(id == 2)
        {
            for(int i=0; i<mRolls.length; i++)
            {
                if(mRolls[i] == 3)
                    score += 3;
            }
        }
        if(id == 3)
        {
            for(int i=0; i<mRolls.length; i++)
            {
                if(mRolls[i] == 4)
                    score += 4;
            }
        }
        if(id == 4)
        {
            for(int i=0; i<mRolls.length; i++)
            {
                if(mRolls[i] == 5)
                    score += 5;
            }
        }
        if(id == 5)
        {
            for(int i=0; i<mRolls.length; i++)
            {
                if(mRolls[i] == 6)
                    score += 6;
            }
        }
        if(id == 7) //3 of a kind
        {
            // Counts each face. If one face appears three or more times, it adds those dice and
            // then every other die, which equals the sum of all five. For example, 4,4,4,1,6 gives
            // 12 + 7 = 19; without a triple the score stays 0.
            int[] faceCounts = new int[6];
            int matchedFace = 0;
            for(int i=0; i<mRolls.length; i++)
            {
                faceCounts[mRolls[i]-1]++;
            }
            for(int i=0; i<6; i++)
            {
                if(faceCounts[i] > 2)
                {
                    score += (faceCounts[i] * (i+1));
                    matchedFace = i+1;
                }
            }
            if(matchedFace != 0)
            {
                for(int i=0; i<mRolls.length; i++)
                {
                    if(mRolls[i] != matchedFace)
                        score += mRolls[i];
                }
            }
        }
        if(id == 8) //4 of a kind
        {
            // Same as three of a kind with a threshold of four, e.g. 5,5,5,5,2 gives 20 + 2 = 22.
            int[] faceCounts = new int[6];
            int matchedFace = 0;
            for(int i=0; i<mRolls.length; i++)
            {
                faceCounts[mRolls[i]-1]++;
            }
            for(int i=0; i<6; i++)
            {
                if(faceCounts[i] > 3)
                {
                    score += (faceCounts[i] * (i+1));
                    matchedFace = i+1;
                }
            }
            if(matchedFace != 0)
            {
                for(int i=0; i<mRolls.length; i++)
                {
                    if(mRolls[i] != matchedFace)
                        score += mRolls[i];
                }
            }
        }
        if(id == 9) //Full House
        {
            int[] faceCounts = new int[6];
            int matchedFace = 0;
            boolean fullHouse = false;
            for(int i=0; i<mRolls.length; i++)
            {
                faceCounts[mRolls[i]-1]++;
            }
            for(int i=0; i<6; i++)
            {
                // Finds a face with three or more dice, then needs a different face with two or
                // more; with five dice that means exactly three plus two. For example, 3,3,3,5,5
                // scores its sum of 19, while five of a kind has no second face and scores 0.
                if(faceCounts[i] > 2)
                {
                    matchedFace = i+1;
                }
            }
            if(matchedFace != 0)
            {
                for(int i=0; i<6; i++)
                {
                    if(matchedFace == i+1)
                        continue;

                    if(faceCounts[i] > 1)
                        fullHouse = true;
                }
            }
            if(fullHouse)
            {
                for(int i=0; i<mRolls.length; i++)
                {
                    score += mRolls[i];
                }
            }
        }
        if(id == 10) //Small Straight
        {
            // Sorts mRolls in place so a run shows as ascending neighbours; the caller's array
            // ends up sorted too.
            Arrays.sort(mRolls);
            int last = 0;
            int count = 0;
            for(int i=0; i<mRolls.length; i++)
            {
                // count tracks the current run. An equal neighbour leaves it unchanged, the next
                // face adds one, and a gap restarts it at 1.
                if(last > 0)
                {
                    if(mRolls[i] == last + 1)
                        count++;
                    else if(mRolls[i] > last + 1)
                        count = 1;
                }
                else
                {
                    count = 1;
                }

                last = mRolls[i];
                // A run of five ending on 5 can only be 1,2,3,4,5, which scores 30. For example,
                // 3,1,5,2,4 sorts to 1..5 and reaches count 5 at the last die.
                if(count > 4 && last == 5)
                    score = 30;
            }
        }
        if(id == 11) //Big Straight
        {
            Arrays.sort(mRolls);
            int last = 0;
            int count = 0;
            for(int i=0; i<mRolls.length; i++)
            {
                if(last > 0)
                {
                    if(mRolls[i] == last + 1)
                        count++;
                    else if(mRolls[i] > last + 1)
                        count = 1;
                }
                else
                {
                    count = 1;
                }

                last = mRolls[i];
                // Same run test, but the run of five must end on 6, i.e. 2,3,4,5,6, and it is also
                // worth 30 here.
                if(count > 4 && last == 6)
                    score = 30;
            }
        }
        if(id == 12) //The Yacht
        {
            int[] faceCounts = new int[6];
            for(int i=0; i<mRolls.length; i++)
            {
                faceCounts[mRolls[i]-1]++;
            }
            for(int i=0; i<6; i++)
            {
                // Five dice of one face score 50; anything else scores 0.
                if(faceCounts[i] > 4)
                    score = 50;
            }
        }
        if(id == 13) //Chance
        {
            // Chance is the plain sum, e.g. 1,3,3,6,6 gives 19.
            for(int i=0; i<mRolls.length; i++)
            {
                score += mRolls[i];
            }
        }
        return score;
    }
}
