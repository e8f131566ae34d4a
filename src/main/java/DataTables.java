/**
 * A row's first value selects its layout, and in this file it fixes the length: 19 gives two
 * values; 1 and 17 three; 2, 3, 4 and 28 five; 25 and 26 six; 6, 7, 9, 11, 14, 24 and 27 seven; 23
 * nine; 12 ten. Rows led by 10 have six or seven, rows led by 100 an odd count. Every value must
 * fit a short, -32768..32767, or the initializer will not compile.
 */
public interface DataTables {
	  /**
	   * Empty tables have zero rows, so reading row 0 of one throws
	   * ArrayIndexOutOfBoundsException.
	   */
	  public static final short[][] dataTable01 = new short[][]{};
	  public static final short[][] dataTable02 = new short[][]{};
	  public static final short[][] dataTable03 = new short[][]{};
	  public static final short[][] dataTable04 = new short[][]{
	    {19, 66},
	    {100, 1, 1, 2, 1, 3, 1, 4, 1},
	    {12, 1022, 13, 27, 20, 0, 2, 220, 0, 1},
	    {14, 1023, 40, 46, 20, 0, 0},
	    {14, 1024, 40, 62, 20, 0, 0},
	    {6, 1063, 13, 13, 20, 0, 0}
	  };

	  /**
	   * Same layout as dataTable04 with four values changed: 66 to 69, 1 to 2 at the end of the
	   * third row, 46 to 55 and 62 to 72. These are separate literals, so an edit to one does not
	   * carry over.
	   */
	  public static final short[][] dataTable05 = new short[][]{
	    {19, 69},
	    {100, 1, 1, 2, 1, 3, 1, 4, 1},
	    {12, 1022, 13, 27, 20, 0, 2, 220, 0, 2},
	    {14, 1023, 40, 55, 20, 0, 0},
	    {14, 1024, 40, 72, 20, 0, 0},
	    {6, 1063, 13, 13, 20, 0, 0}
	  };

	  public static final short[][] dataTable06 = new short[][]{};
	  public static final short[][] dataTable07 = new short[][]{};
	  public static final short[][] dataTable08 = new short[][]{};
	  public static final short[][] dataTable09 = new short[][]{};
	  public static final short[][] dataTable10 = new short[][]{
	    {17, 0, 0},
	    {19, 7},
	    {6, 1000, 13, 11, 20, 0, 255},
	    {12, 1034, 13, 27, 20, 0, 2, 213, 0, 2}
	  };

	  public static final short[][] dataTable11 = new short[][]{
	    {1, -96, -22840},
	    {3, 4, 9, 232, 47},
	    {1, 0, 0},
	    {4, 5, 10, 230, 45}
	  };

	  /**
	   * Matches dataTable11 except that the second row starts with 4, not 3, and the second and
	   * fourth rows end 4 higher: 47 to 51, 45 to 49.
	   */
	  public static final short[][] dataTable12 = new short[][]{
	    {1, -96, -22840},
	    {4, 4, 9, 232, 51},
	    {1, 0, 0},
	    {4, 5, 10, 230, 49}
	  };

	  public static final short[][] dataTable13 = new short[][]{
	    {1, -256, 0},
	    {4, 0, 0, 240, 40},
	    {1, -10, -3627},
	    {4, 5, 10, 229, 75}
	  };

	  public static final short[][] dataTable14 = new short[][]{};

	  public static final short[][] dataTable15 = new short[][]{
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

	  public static final short[][] dataTable16 = new short[][]{
	    {19, 8},
	    {2, 32, 165, 208, 165},
	    {6, 1048, 120, 84, 17, 0, 1},
	    {6, 1049, 120, 103, 17, 1, 0},
	    {12, 1050, 120, 122, 17, 0, 2, 150, 0, 4},
	    {6, 1051, 120, 181, 17, 1, 0},
	    {6, 1052, 120, 204, 17, 0, 2}
	  };

	  public static final short[][] dataTable17 = new short[][]{
	    {19, 9},
	    {6, 1054, 36, 222, 20, 0, 0},
	    {6, 1055, 203, 222, 24, 0, 0}
	  };

	  public static final short[][] dataTable18 = new short[][]{
	    {19, 9},
	    {6, 1047, 120, 221, 17, 0, 1}
	  };

	  public static final short[][] dataTable19 = new short[][]{
	    {19, 8},
	    {2, 32, 160, 208, 160},
	    {6, 1062, 120, 120, 17, 1, 0},
	    {6, 1051, 120, 181, 17, 1, 0},
	    {6, 1052, 120, 202, 17, 0, 2},
	    {6, 1047, 120, 221, 17, 0, 1}
	  };

	  public static final short[][] dataTable20 = new short[][]{
	    {19, 8},
	    {2, 32, 160, 208, 160},
	    {6, 1047, 120, 221, 17, 0, 1}
	  };

	  public static final short[][] dataTable21 = new short[][]{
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

	  public static final short[][] dataTable22 = new short[][]{
	    {17, 0, 296},
	    {19, 14},
	    {23, 1045, 41, 6, 20, 1, 3, 120, 0}
	  };

	  public static final short[][] dataTable23 = new short[][]{};
	  public static final short[][] dataTable24 = new short[][]{};
	  /**
	   * dataTable25 to 27 share one layout and each step doubles the sizes, e.g. -15, -3, 30, 6
	   * becomes -30, -6, 60, 12. In every such row the first two values are minus half the next
	   * two.
	   */
	  public static final short[][] dataTable25 = new short[][]{
	    {17, 120, 160},
	    {1, -10, -3627},
	    {4, -15, -3, 30, 6},
	    {1, -50, -20938},
	    {3, -15, -3, 30, 6}
	  };

	  public static final short[][] dataTable26 = new short[][]{
	    {17, 120, 128},
	    {1, -10, -3627},
	    {4, -30, -6, 60, 12},
	    {1, -50, -20938},
	    {3, -30, -6, 60, 12}
	  };

	  public static final short[][] dataTable27 = new short[][]{
	    {17, 120, 80},
	    {1, -10, -3627},
	    {4, -60, -12, 120, 24},
	    {1, -50, -20938},
	    {3, -60, -12, 120, 24}
	  };

	  public static final short[][] dataTable28 = new short[][]{};
	  public static final short[][] dataTable29 = new short[][]{};
	  public static final short[][] dataTable30 = new short[][]{};
	  public static final short[][] dataTable31 = new short[][]{};
	  public static final short[][] dataTable32 = new short[][]{
	    {1, -10, -3627},
	    {4, 10, 12, 220, 26}
	  };

	  public static final short[][] dataTable33 = new short[][]{};
	  public static final short[][] dataTable34 = new short[][]{};
	  public static final short[][] dataTable35 = new short[][]{};
	  public static final short[][] dataTable36 = new short[][]{
	    {1, -1, -2075},
	    {4, 18, 130, 204, 46},
	    {1, -202, 10518},
	    {3, 18, 130, 204, 46}
	  };

	  public static final short[][] dataTable37 = new short[][]{};
	  public static final short[][] dataTable38 = new short[][]{};
	  public static final short[][] dataTable39 = new short[][]{};
	  /**
	   * The last two rows have -1 as the second value, where every other row led by 6 or 12 in
	   * this file has 1000 or more.
	   */
	  public static final short[][] dataTable40 = new short[][]{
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

	  public static final short[][] dataTable41 = new short[][]{};
	  public static final short[][] dataTable42 = new short[][]{};
	  public static final short[][] dataTable43 = new short[][]{};
	  public static final short[][] dataTable44 = new short[][]{};
	  public static final short[][] dataTable45 = new short[][]{
	    {11, 32, 94, 0, 20, 0, 0},
	    {10, 0, 101, 0, 20, 0, 0},
	    {11, 32, 180, 0, 20, 0, 0},
	    {10, 0, 187, 0, 20, 0, 0},
	    {11, 32, 94, 15, 20, 0, 0},
	    {10, 0, 101, 15, 20, 0, 0}
	  };

	  public static final short[][] dataTable46 = new short[][]{};
	  public static final short[][] dataTable47 = new short[][]{};
	  public static final short[][] dataTable48 = new short[][]{
	    {100, 2, 1}
	  };

	  public static final short[][] dataTable49 = new short[][]{
	    {17, 0, 296},
	    {19, 14},
	    {23, 1046, 41, 3, 20, 1, 1, 120, 0}
	  };

	  public static final short[][] dataTable50 = new short[][]{};
	  public static final short[][] dataTable51 = new short[][]{};
	  public static final short[][] dataTable52 = new short[][]{};
	  public static final short[][] dataTable53 = new short[][]{};
	  public static final short[][] dataTable54 = new short[][]{};
	  public static final short[][] dataTable55 = new short[][]{};
	  public static final short[][] dataTable56 = new short[][]{
	    {9, 120, 110, 40, 0, 0, 3},
	    {19, 35},
	    {17, 0, 174},
	    {19, 34},
	    {19, 38},
	    {17, 0, 43},
	    {19, 36}
	  };

	  /**
	   * Rows led by 24 carry 0 to 3 as the second value, with the fourth value stepping by 24 from
	   * 118 to 190. Rows led by 7 step the same way, each sixth value 4 higher, 122 to 194.
	   */
	  public static final short[][] dataTable57 = new short[][]{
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

	  public static final short[][] dataTable58 = new short[][]{
	    {9, 120, 110, 40, 0, 0, 3}
	  };

	  public static final short[][] dataTable59 = new short[][]{
	    {100, 1, 2}
	  };

	  public static final short[][] dataTable60 = new short[][]{
	    {19, 6},
	    {17, 0, 243},
	    {19, 70},
	    {12, 1121, 20, 24, 20, 0, 2, 213, 0, 2}
	  };

	  public static final short[][] dataTable61 = new short[][]{
	    {17, 0, 130},
	    {12, 1052, 120, 0, 17, 0, 0, 213, 0, 3},
	    {6, 1004, 120, 35, 17, 0, 0},
	    {6, 1005, 120, 47, 17, 0, 0}
	  };

	  public static final short[][] dataTable62 = new short[][]{};
	  public static final short[][] dataTable63 = new short[][]{};
	  public static final short[][] dataTable64 = new short[][]{};
	  public static final short[][] dataTable65 = new short[][]{
	    {1, -10, -3627},
	    {4, 22, 10, 195, 196},
	    {1, -73, -21115},
	    {4, 36, 66, 167, 55},
	    {4, 36, 84, 167, 55},
	    {4, 36, 102, 167, 55}
	  };

	  public static final short[][] dataTable66 = new short[][]{};
	  public static final short[][] dataTable67 = new short[][]{};
	  public static final short[][] dataTable68 = new short[][]{};
	  public static final short[][] dataTable69 = new short[][]{};
	  public static final short[][] dataTable70 = new short[][]{
	    {25, 2, 6, 120, 20, 0}
	  };

	  /**
	   * Here, rows led by 10 with 1 as the sixth value carry a seventh equal to the second, 1054;
	   * those with 0 there stop at six values.
	   */
	  public static final short[][] dataTable71 = new short[][]{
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

	  public static final short[][] dataTable72 = new short[][]{
	    {25, 2, 11, 120, 160, 0}
	  };

	  public static final short[][] dataTable73 = new short[][]{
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

	  public static final short[][] dataTable74 = new short[][]{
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

	  public static final short[][] dataTable75 = new short[][]{
	    {25, 2, 10, 120, 160, 0},
	    {6, 1257, 126, 160, 20, 0, 0},
	    {10, 0, 160, 164, 20, 0},
	    {6, 1019, 70, 160, 20, 0, 0},
	    {10, 0, 104, 164, 20, 0}
	  };

	  public static final short[][] dataTable76 = new short[][]{
	    {25, 2, 5, 120, 160, 0},
	    {6, 1007, 120, 96, 17, 0, 0},
	    {6, 1001, 120, 114, 17, 0, 0},
	    {6, 1012, 120, 132, 17, 0, 0},
	    {6, 1014, 120, 150, 17, 0, 0},
	    {6, 1013, 120, 168, 17, 0, 0},
	    {26, 2, 85, 158, 98, 1}
	  };

	  public static final short[][] dataTable77 = new short[][]{
	    {1, 0, 0},
	    {27, 4, 97, 90, 15, 15, 19},
	    {27, 4, 97, 107, 15, 15, 19},
	    {27, 4, 97, 124, 15, 15, 19},
	    {27, 4, 97, 141, 15, 15, 19},
	    {27, 4, 97, 158, 15, 15, 19}
	  };

	  /**
	   * Against dataTable73, rows led by 3 start 18 further left and are 18 wider, so 112 + 60 and
	   * 94 + 78 both end at 172.
	   */
	  public static final short[][] dataTable78 = new short[][]{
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

	  public static final short[][] dataTable79 = new short[][]{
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
	   * Same as dataTable73 moved 15 to the left: 94 to 79, 112 to 97, 113 to 98; all other values
	   * match.
	   */
	  public static final short[][] dataTable80 = new short[][]{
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
	   * Position here is not the table number: dataTable12 sits at index 7 and dataTable11 at 70.
	   * Indexes 59 and 65 hold null. Entries are the field arrays themselves, and final fixes only
	   * references, so element writes show through both.
	   */
	  public static final short[][][] allDataTables = {
			    dataTable01, dataTable02, dataTable04, dataTable06, dataTable07, dataTable09, dataTable10, dataTable12, dataTable15, dataTable16, dataTable17, dataTable18, dataTable19, dataTable20, dataTable21, dataTable22, dataTable23, dataTable24, dataTable25, dataTable26, dataTable27, dataTable28, dataTable29, dataTable30, dataTable31, dataTable32, dataTable33, dataTable34, dataTable35, dataTable36, dataTable37, dataTable38, dataTable39, dataTable40,
			    dataTable41, dataTable42, dataTable43, dataTable44, dataTable45, dataTable46, dataTable47, dataTable48, dataTable49, dataTable50, dataTable51, dataTable52, dataTable54, dataTable55, dataTable56, dataTable57, dataTable58, dataTable59, dataTable60, dataTable61, dataTable62, dataTable63, dataTable64, dataTable08, dataTable53, null, dataTable65, dataTable66, dataTable67,
			    dataTable68, dataTable69, null, dataTable13, dataTable05, dataTable03, dataTable14, dataTable11, dataTable70, dataTable71, dataTable72, dataTable74, dataTable75, dataTable76, dataTable77, dataTable73, dataTable78, dataTable79, dataTable80
			  };
}
