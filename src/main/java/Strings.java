/**
 * Holds every user-visible text in one array indexed by number, and replaces placeholders in those
 * texts. Indices 0 to 9 are location names and 10 to 20 are level messages, some with % or $
 * placeholders. The rest are help and menu texts looked up by fixed index.
 */
public class Strings {

    /**
     * Code reads entries by position, so inserting or removing one shifts every later index.
     */
    public static String[] messages = {
        // Locations
        "France",           //0
        "Easter Islands",   //1
        "USA",              //2
        "Holland",          //3
        "Greece",           //4
        "Italy",            //5
        "India",            //6
        "Egypt",            //7
        "Japan",            //8
        "Finland",          //9
        // Messages with numeric params
        "New high score!",                  //10
        "Level",                            //11
        "Save % jumpers!",                  //12 (% = number of jumpers)
        "Altitude is % meters.",            //13 (% = altitude)
        "Finished!",                        //14
        "Saved % and missed 1 jumper.",     //15 (% = number of jumpers)
        "Saved % and missed $ jumpers.",    //16 (%, $ = number of jumpers)
        "You made it!",                     //17
        "Failed!",                          //18
        "Saved 1 jumper, but % were required.",     //19 (% = number of jumpers)
        "Saved % jumpers, but $ were required.",    //20 (%, $ = number of jumpers)
        // Rest
        "GAME OVER!",                       //21
        "Score:",                           //22
        "Help the jumpers open their parachutes by " +
        "typing the number combination displayed at the " +
        "bottom of the screen. Do this before the jumper " +
        "leaves the screen and try to help the next jumper. " +
        "If you open enough parachutes you move on to the " +
        "next level, where things get more difficult. " +
        "To move the instructor right, press # and to " +
        "move the instructor left, press *. Enter the " +
        "numbers shown above the instuctor-arrow to open " +
        "parachutes.\n \nTip: Robots are helpful, " +
        "but beware of robots marked with an X.\n",     //23
        // Menu items
        "Continue",           //24
        "New game",         //25
        "Sound",            //26
        "on",               //27
        "off",              //28
        "Vibra",            //29
        "Instructions",     //30
        "About",            //31
        "OK",               //32
        "Back",             //33
        "Menu",             //34
        "Start game",       //35
        "Top ten",          //36
        "Exit game"         //37
    };

    /**
     * Replaces the first occurrence of old with nw, so format("Save % jumpers!", "%", "5") gives
     * "Save 5 jumpers!". A text with two placeholders needs one call for each. If old is absent,
     * indexOf gives -1 and substring throws.
     */
    public static String format(String str, String old, String nw) {
        return (str.substring(0, str.indexOf(old)) + nw +
                str.substring(str.indexOf(old) + old.length()));
    }
}
