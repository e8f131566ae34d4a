/**
 * Holds constant tables of short rows, collected in allDataTables so each is reached by its index.
 * Across all tables a row's first value fixes its length: rows led by 1 or 17 hold three values,
 * rows led by 2, 3 or 4 hold five, rows led by 6 hold seven and rows led by 12 hold ten, while
 * rows led by 10 or 100 vary. Many tables are empty arrays with no rows.
 */
public interface DataTables {
	  /**
	   * Each empty table is its own zero-length array, so a loop over its rows runs no times, and
	   * no two empty fields share an instance.
	   */
	  public static final short[][] commandTable00 = new short[][]{};
	  public static final short[][] commandTable01 = new short[][]{};
	  public static final short[][] commandTable68 = new short[][]{};
	  /**
	   * The second value of every row led by 19 matches the index of a table in allDataTables, as
	   * 66 here and 78 in commandTable74.
	   */
	  public static final short[][] commandTable02 = new short[][]{
	    {19, 66},
	    {100, 1, 1, 2, 1, 3, 1, 4, 1},
	    {12, 1022, 13, 27, 20, 0, 2, 220, 0, 1},
	    {14, 1023, 40, 46, 20, 0, 0},
	    {14, 1024, 40, 62, 20, 0, 0},
	    {6, 1063, 13, 13, 20, 0, 0}
	  };

	  /**
	   * Same layout as commandTable02 with four values changed: 66 to 69, 1 to 2 at the end of the
	   * third row, 46 to 55 and 62 to 72. These are separate literals, so an edit to one does not
	   * carry over.
	   */
	  public static final short[][] commandTable67 = new short[][]{
	    {19, 69},
	    {100, 1, 1, 2, 1, 3, 1, 4, 1},
	    {12, 1022, 13, 27, 20, 0, 2, 220, 0, 2},
	    {14, 1023, 40, 55, 20, 0, 0},
	    {14, 1024, 40, 72, 20, 0, 0},
	    {6, 1063, 13, 13, 20, 0, 0}
	  };

	  public static final short[][] commandTable03 = new short[][]{};
	  public static final short[][] commandTable04 = new short[][]{};
	  public static final short[][] commandTable57 = new short[][]{};
	  public static final short[][] commandTable05 = new short[][]{};
	  /**
	   * The row led by 12 shares its 13, 27, 20, 0, 2 run with commandTable02 but ends 213, 0, 2
	   * as commandTable52 does.
	   */
	  public static final short[][] commandTable06 = new short[][]{
	    {17, 0, 0},
	    {19, 7},
	    {6, 1000, 13, 11, 20, 0, 255},
	    {12, 1034, 13, 27, 20, 0, 2, 213, 0, 2}
	  };

	  /**
	   * Rows led by 1 alternate with five-value rows; the second five-value row is 1 higher in its
	   * second and third values and 2 lower in its last two than the first.
	   */
	  public static final short[][] commandTable70 = new short[][]{
	    {1, -96, -22840},
	    {3, 4, 9, 232, 47},
	    {1, 0, 0},
	    {4, 5, 10, 230, 45}
	  };

	  /**
	   * Matches commandTable70 except that the second row starts with 4, not 3, and the second and
	   * fourth rows end 4 higher: 47 to 51, 45 to 49.
	   */
	  public static final short[][] commandTable07 = new short[][]{
	    {1, -96, -22840},
	    {4, 4, 9, 232, 51},
	    {1, 0, 0},
	    {4, 5, 10, 230, 49}
	  };

	  /**
	   * The pair -10, -3627 after a leading 1 also opens commandTable25, commandTable49 and
	   * commandTable60 and appears in commandTable18 to 20.
	   */
	  public static final short[][] commandTable66 = new short[][]{
	    {1, -256, 0},
	    {4, 0, 0, 240, 40},
	    {1, -10, -3627},
	    {4, 5, 10, 229, 75}
	  };

	  public static final short[][] commandTable69 = new short[][]{};

	  /**
	   * The two rows led by 3 differ by 1 in their second and third values and by 2 in their last
	   * two.
	   */
	  public static final short[][] commandTable08 = new short[][]{
	    {1, 0, 0},
	    {4, 30, 80, 180, 160},
	    {1, -189, 18232},
	    {4, 30, 80, 180, 21},
	    {4, 30, 219, 180, 21},
	    {1, -202, 10518},
	    {3, 30, 80, 179, 159},
	    {3, 31, 81, 177, 157},
	    {2, 30, 101, 208, 101},
	    {2, 30, 219, 208, 219}
	  };

	  /**
	   * commandTable09 and commandTable12 both open with 19, 8 and a row led by 2, and both hold
	   * the rows led by 6 with 1051 and 1052, whose fourth value is 204 here and 202 there.
	   */
	  public static final short[][] commandTable09 = new short[][]{
	    {19, 8},
	    {2, 32, 165, 208, 165},
	    {6, 1048, 120, 84, 17, 0, 1},
	    {6, 1049, 120, 103, 17, 1, 0},
	    {12, 1050, 120, 122, 17, 0, 2, 150, 0, 4},
	    {6, 1051, 120, 181, 17, 1, 0},
	    {6, 1052, 120, 204, 17, 0, 2}
	  };

	  public static final short[][] commandTable10 = new short[][]{
	    {19, 9},
	    {6, 1054, 36, 222, 20, 0, 0},
	    {6, 1055, 203, 222, 24, 0, 0}
	  };

	  public static final short[][] commandTable11 = new short[][]{
	    {19, 9},
	    {6, 1047, 120, 221, 17, 0, 1}
	  };

	  public static final short[][] commandTable12 = new short[][]{
	    {19, 8},
	    {2, 32, 160, 208, 160},
	    {6, 1062, 120, 120, 17, 1, 0},
	    {6, 1051, 120, 181, 17, 1, 0},
	    {6, 1052, 120, 202, 17, 0, 2},
	    {6, 1047, 120, 221, 17, 0, 1}
	  };

	  /**
	   * Equals the first two rows of commandTable12 followed by its last row, the one with 1047
	   * that also ends commandTable11.
	   */
	  public static final short[][] commandTable13 = new short[][]{
	    {19, 8},
	    {2, 32, 160, 208, 160},
	    {6, 1047, 120, 221, 17, 0, 1}
	  };

	  /**
	   * Every row led by 2, here and in every other table, has its third value equal to its fifth,
	   * as 0, 23, 1 and 22 here.
	   */
	  public static final short[][] commandTable14 = new short[][]{
	    {1, -136, 30840},
	    {28, 0, 2, 240, 21},
	    {1, -256, 0},
	    {2, 0, 0, 240, 0},
	    {2, 0, 23, 240, 23},
	    {1, -112, -28528},
	    {2, 0, 1, 240, 1},
	    {1, -170, 22102},
	    {2, 0, 22, 240, 22}
	  };

	  /**
	   * commandTable42 repeats this table except in its last row, where 1045, 6 and 3 become 1046,
	   * 3 and 1.
	   */
	  public static final short[][] commandTable15 = new short[][]{
	    {17, 0, 296},
	    {19, 14},
	    {23, 1045, 41, 6, 20, 1, 3, 120, 0}
	  };

	  public static final short[][] commandTable16 = new short[][]{};
	  public static final short[][] commandTable17 = new short[][]{};
	  /**
	   * commandTable18 to 20 share one layout and each step doubles the sizes, e.g. -15, -3, 30, 6
	   * becomes -30, -6, 60, 12. In every such row the first two values are minus half the next
	   * two.
	   */
	  public static final short[][] commandTable18 = new short[][]{
	    {17, 120, 160},
	    {1, -10, -3627},
	    {4, -15, -3, 30, 6},
	    {1, -50, -20938},
	    {3, -15, -3, 30, 6}
	  };

	  public static final short[][] commandTable19 = new short[][]{
	    {17, 120, 128},
	    {1, -10, -3627},
	    {4, -30, -6, 60, 12},
	    {1, -50, -20938},
	    {3, -30, -6, 60, 12}
	  };

	  public static final short[][] commandTable20 = new short[][]{
	    {17, 120, 80},
	    {1, -10, -3627},
	    {4, -60, -12, 120, 24},
	    {1, -50, -20938},
	    {3, -60, -12, 120, 24}
	  };

	  public static final short[][] commandTable21 = new short[][]{};
	  public static final short[][] commandTable22 = new short[][]{};
	  public static final short[][] commandTable23 = new short[][]{};
	  public static final short[][] commandTable24 = new short[][]{};
	  public static final short[][] commandTable25 = new short[][]{
	    {1, -10, -3627},
	    {4, 10, 12, 220, 26}
	  };

	  public static final short[][] commandTable26 = new short[][]{};
	  public static final short[][] commandTable27 = new short[][]{};
	  public static final short[][] commandTable28 = new short[][]{};
	  /**
	   * The rows led by 4 and by 3 hold the same four values, 18, 130, 204, 46, each after its own
	   * row led by 1; commandTable18 to 20 pair their rows the same way.
	   */
	  public static final short[][] commandTable29 = new short[][]{
	    {1, -1, -2075},
	    {4, 18, 130, 204, 46},
	    {1, -202, 10518},
	    {3, 18, 130, 204, 46}
	  };

	  public static final short[][] commandTable30 = new short[][]{};
	  public static final short[][] commandTable31 = new short[][]{};
	  public static final short[][] commandTable32 = new short[][]{};
	  /**
	   * Opens with a row led by 9 as commandTable48 and commandTable50 do; the rows led by 6 and
	   * 12 at the end carry -1 where every other such row holds a value of at least 1000.
	   */
	  public static final short[][] commandTable33 = new short[][]{
	    {9, 120, 135, 60, 0, 0, 3},
	    {6, 1020, 11, 218, 20, 0, 0},
	    {11, 47, 23, 239, 20, 0, 0},
	    {100, 1, 1, 2, 1},
	    {10, 0, 11, 239, 20, 0, 0},
	    {10, 9, 33, 239, 20, 0, 0},
	    {17, 0, 243},
	    {19, 70},
	    {100, 1, 1, 2, 1},
	    {6, -1, 13, 13, 20, 0, 2},
	    {12, -1, 13, 27, 20, 0, 2, 220, 0, 2}
	  };

	  public static final short[][] commandTable34 = new short[][]{};
	  public static final short[][] commandTable35 = new short[][]{};
	  public static final short[][] commandTable36 = new short[][]{};
	  public static final short[][] commandTable37 = new short[][]{};
	  /**
	   * Rows alternate between 11 and 10; each row led by 10 has a third value 7 above the row
	   * before it, 94 to 101 and 180 to 187, with the same fourth value, 0 or 15.
	   */
	  public static final short[][] commandTable38 = new short[][]{
	    {11, 32, 94, 0, 20, 0, 0},
	    {10, 0, 101, 0, 20, 0, 0},
	    {11, 32, 180, 0, 20, 0, 0},
	    {10, 0, 187, 0, 20, 0, 0},
	    {11, 32, 94, 15, 20, 0, 0},
	    {10, 0, 101, 15, 20, 0, 0}
	  };

	  public static final short[][] commandTable39 = new short[][]{};
	  public static final short[][] commandTable40 = new short[][]{};
	  /**
	   * Rows led by 100 have no fixed length: three values here and in commandTable51, five in
	   * commandTable33 and nine in commandTable02 and commandTable67.
	   */
	  public static final short[][] commandTable41 = new short[][]{
	    {100, 2, 1}
	  };

	  public static final short[][] commandTable42 = new short[][]{
	    {17, 0, 296},
	    {19, 14},
	    {23, 1046, 41, 3, 20, 1, 1, 120, 0}
	  };

	  public static final short[][] commandTable43 = new short[][]{};
	  public static final short[][] commandTable44 = new short[][]{};
	  public static final short[][] commandTable45 = new short[][]{};
	  public static final short[][] commandTable58 = new short[][]{};
	  public static final short[][] commandTable46 = new short[][]{};
	  public static final short[][] commandTable47 = new short[][]{};
	  public static final short[][] commandTable48 = new short[][]{
	    {9, 120, 110, 40, 0, 0, 3},
	    {19, 35},
	    {17, 0, 174},
	    {19, 34},
	    {19, 38},
	    {17, 0, 43},
	    {19, 36}
	  };

	  /**
	   * The four rows led by 24 count 0 to 3 in their second value and step their fourth by 24,
	   * 118 to 190; each row led by 7 has a sixth value 4 more than the matching one, 122 to 194.
	   */
	  public static final short[][] commandTable49 = new short[][]{
	    {1, -10, -3627},
	    {4, 5, 85, 229, 153},
	    {1, -1, -2870},
	    {4, 26, 117, 158, 11},
	    {24, 0, 34, 118, 20, 0, 0},
	    {24, 1, 34, 142, 20, 0, 0},
	    {24, 2, 34, 166, 20, 0, 0},
	    {24, 3, 34, 190, 20, 0, 0},
	    {7, 6, -1, 0, 150, 122, 0},
	    {7, 6, -1, 0, 150, 146, 0},
	    {7, 6, -1, 0, 150, 170, 0},
	    {7, 6, -1, 0, 150, 194, 0}
	  };

	  /**
	   * Equals the first row of commandTable48.
	   */
	  public static final short[][] commandTable50 = new short[][]{
	    {9, 120, 110, 40, 0, 0, 3}
	  };

	  public static final short[][] commandTable51 = new short[][]{
	    {100, 1, 2}
	  };

	  public static final short[][] commandTable52 = new short[][]{
	    {19, 6},
	    {17, 0, 243},
	    {19, 70},
	    {12, 1121, 20, 24, 20, 0, 2, 213, 0, 2}
	  };

	  public static final short[][] commandTable53 = new short[][]{
	    {17, 0, 130},
	    {12, 1052, 120, 0, 17, 0, 0, 213, 0, 3},
	    {6, 1004, 120, 35, 17, 0, 0},
	    {6, 1005, 120, 47, 17, 0, 0}
	  };

	  public static final short[][] commandTable54 = new short[][]{};
	  public static final short[][] commandTable55 = new short[][]{};
	  public static final short[][] commandTable56 = new short[][]{};
	  /**
	   * The last three rows led by 4 differ only in the third value, which steps by 18 from 66 to
	   * 102.
	   */
	  public static final short[][] commandTable60 = new short[][]{
	    {1, -10, -3627},
	    {4, 22, 10, 195, 196},
	    {1, -73, -21115},
	    {4, 36, 66, 167, 55},
	    {4, 36, 84, 167, 55},
	    {4, 36, 102, 167, 55}
	  };

	  public static final short[][] commandTable61 = new short[][]{};
	  public static final short[][] commandTable62 = new short[][]{};
	  public static final short[][] commandTable63 = new short[][]{};
	  public static final short[][] commandTable64 = new short[][]{};
	  /**
	   * Rows led by 25 hold six values with 2 second, and their third value differs in each table
	   * that opens with one: 6 here, then 1, 11, 3, 10, 5 and 12 through commandTable80.
	   */
	  public static final short[][] commandTable71 = new short[][]{
	    {25, 2, 6, 120, 20, 0}
	  };

	  /**
	   * The first six rows led by 10 step their fourth value by 16 from 101 to 181; in this table
	   * only rows with 1 as the sixth value carry a seventh, 1054.
	   */
	  public static final short[][] commandTable72 = new short[][]{
	    {25, 2, 1, 120, 160, 0},
	    {10, 1054, 147, 101, 20, 1, 1054},
	    {10, 1054, 147, 117, 20, 1, 1054},
	    {10, 1054, 147, 133, 20, 0},
	    {10, 1054, 147, 149, 20, 0},
	    {10, 1054, 147, 165, 20, 0},
	    {10, 1054, 147, 181, 20, 0},
	    {10, 1054, 90, 208, 20, 0},
	    {7, 0, 2, 0, 84, 158, 0},
	    {26, 2, 13, 59, 76, 0},
	    {26, 2, 13, 99, 76, 0},
	    {26, 2, 13, 139, 76, 0},
	    {26, 2, 26, 61, 80, 0},
	    {26, 2, 27, 101, 80, 0},
	    {26, 2, 28, 147, 80, 0},
	    {10, 1054, 90, 226, 20, 1, 1054}
	  };

	  public static final short[][] commandTable73 = new short[][]{
	    {25, 2, 11, 120, 160, 0}
	  };

	  /**
	   * Three groups of four rows, led by 4, 3 and 3, each step their third value by 20; each row
	   * of the last group is 1 higher in its second and third values and 1 lower in its last two
	   * than the matching middle-group row.
	   */
	  public static final short[][] commandTable78 = new short[][]{
	    {1, 0, 0},
	    {4, 94, 90, 16, 16},
	    {4, 94, 110, 16, 16},
	    {4, 94, 130, 16, 16},
	    {4, 94, 150, 16, 16},
	    {1, -23, -17276},
	    {3, 112, 89, 60, 16},
	    {3, 112, 109, 60, 16},
	    {3, 112, 129, 60, 16},
	    {3, 112, 149, 60, 16},
	    {1, -59, 27180},
	    {3, 113, 90, 59, 15},
	    {3, 113, 110, 59, 15},
	    {3, 113, 130, 59, 15},
	    {3, 113, 150, 59, 15}
	  };

	  /**
	   * After 19, 78, rows led by 26 use third values 71, 72, 73, 70, which recur in
	   * commandTable80, and the rows led by 6 use 1195 to 1198 with fourth values 92 to 152 in
	   * steps of 20.
	   */
	  public static final short[][] commandTable74 = new short[][]{
	    {25, 2, 3, 120, 160, 0},
	    {19, 78},
	    {26, 2, 62, 49, 88, 0},
	    {26, 2, 62, 49, 109, 0},
	    {26, 2, 62, 49, 130, 0},
	    {26, 2, 26, 53, 92, 0},
	    {26, 2, 27, 53, 113, 0},
	    {26, 2, 28, 58, 134, 0},
	    {26, 2, 71, 94, 90, 0},
	    {26, 2, 72, 94, 110, 0},
	    {26, 2, 73, 94, 130, 0},
	    {26, 2, 70, 94, 150, 0},
	    {6, 1195, 144, 92, 17, 0, 0},
	    {6, 1196, 144, 112, 17, 0, 0},
	    {6, 1197, 144, 132, 17, 0, 0},
	    {6, 1198, 144, 152, 17, 0, 0}
	  };

	  public static final short[][] commandTable75 = new short[][]{
	    {25, 2, 10, 120, 160, 0},
	    {6, 1257, 126, 160, 20, 0, 0},
	    {10, 0, 160, 164, 20, 0},
	    {6, 1019, 70, 160, 20, 0, 0},
	    {10, 0, 104, 164, 20, 0}
	  };

	  public static final short[][] commandTable76 = new short[][]{
	    {25, 2, 5, 120, 160, 0},
	    {6, 1007, 120, 96, 17, 0, 0},
	    {6, 1001, 120, 114, 17, 0, 0},
	    {6, 1012, 120, 132, 17, 0, 0},
	    {6, 1014, 120, 150, 17, 0, 0},
	    {6, 1013, 120, 168, 17, 0, 0},
	    {26, 2, 85, 158, 98, 1}
	  };

	  /**
	   * The five rows led by 27 differ only in the fourth value, which steps by 17 from 90 to 158.
	   */
	  public static final short[][] commandTable77 = new short[][]{
	    {1, 0, 0},
	    {27, 4, 97, 90, 15, 15, 19},
	    {27, 4, 97, 107, 15, 15, 19},
	    {27, 4, 97, 124, 15, 15, 19},
	    {27, 4, 97, 141, 15, 15, 19},
	    {27, 4, 97, 158, 15, 15, 19}
	  };

	  /**
	   * Against commandTable78, rows led by 3 start 18 further left and are 18 wider, so 112 + 60 and
	   * 94 + 78 both end at 172.
	   */
	  public static final short[][] commandTable79 = new short[][]{
	    {1, -23, -17276},
	    {3, 94, 89, 78, 16},
	    {3, 94, 109, 78, 16},
	    {3, 94, 129, 78, 16},
	    {3, 94, 149, 78, 16},
	    {1, -59, 27180},
	    {3, 95, 90, 77, 15},
	    {3, 95, 110, 77, 15},
	    {3, 95, 130, 77, 15},
	    {3, 95, 150, 77, 15}
	  };

	  /**
	   * Matches the tail of commandTable74 moved 15 to the left, 94 to 79 and 144 to 129, and its
	   * 19 row holds 81 where commandTable74 holds 78.
	   */
	  public static final short[][] commandTable80 = new short[][]{
	    {25, 2, 12, 120, 160, 0},
	    {19, 81},
	    {26, 2, 71, 79, 90, 0},
	    {26, 2, 72, 79, 110, 0},
	    {26, 2, 73, 79, 130, 0},
	    {26, 2, 70, 79, 150, 0},
	    {6, 1195, 129, 92, 17, 0, 0},
	    {6, 1196, 129, 112, 17, 0, 0},
	    {6, 1197, 129, 132, 17, 0, 0},
	    {6, 1198, 129, 152, 17, 0, 0}
	  };

	  /**
	   * Same as commandTable78 moved 15 to the left: 94 to 79, 112 to 97, 113 to 98; all other values
	   * match.
	   */
	  public static final short[][] commandTable81 = new short[][]{
	    {1, 0, 0},
	    {4, 79, 90, 16, 16},
	    {4, 79, 110, 16, 16},
	    {4, 79, 130, 16, 16},
	    {4, 79, 150, 16, 16},
	    {1, -23, -17276},
	    {3, 97, 89, 60, 16},
	    {3, 97, 109, 60, 16},
	    {3, 97, 129, 60, 16},
	    {3, 97, 149, 60, 16},
	    {1, -59, 27180},
	    {3, 98, 90, 59, 15},
	    {3, 98, 110, 59, 15},
	    {3, 98, 130, 59, 15},
	    {3, 98, 150, 59, 15}
	  };

	  /**
	   * A table's number is its index here, the one getCommand takes. Indexes 59 and 65 hold
	   * null. Entries are the field arrays themselves, and final fixes only references, so element
	   * writes show through both.
	   */
	  public static final short[][][] allDataTables = {
			    commandTable00, commandTable01, commandTable02, commandTable03, commandTable04, commandTable05, commandTable06, commandTable07, commandTable08, commandTable09, commandTable10, commandTable11, commandTable12, commandTable13, commandTable14, commandTable15, commandTable16, commandTable17, commandTable18, commandTable19, commandTable20, commandTable21, commandTable22, commandTable23, commandTable24, commandTable25, commandTable26, commandTable27, commandTable28, commandTable29, commandTable30, commandTable31, commandTable32, commandTable33,
			    commandTable34, commandTable35, commandTable36, commandTable37, commandTable38, commandTable39, commandTable40, commandTable41, commandTable42, commandTable43, commandTable44, commandTable45, commandTable46, commandTable47, commandTable48, commandTable49, commandTable50, commandTable51, commandTable52, commandTable53, commandTable54, commandTable55, commandTable56, commandTable57, commandTable58, null, commandTable60, commandTable61, commandTable62,
			    commandTable63, commandTable64, null, commandTable66, commandTable67, commandTable68, commandTable69, commandTable70, commandTable71, commandTable72, commandTable73, commandTable74, commandTable75, commandTable76, commandTable77, commandTable78, commandTable79, commandTable80, commandTable81
			  };
}
