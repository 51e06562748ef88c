/*
 * Collects the fixed codes the AR scene code passes around: camera facing, image formats, anchor,
 * touch and message codes, pen and stroke styles, shadow quality, picking, text, glTF animation
 * and scene-node identifiers. Each value is a public static final field inside a static nested
 * holder class, so nothing is created and no state is kept. Because every field is a compile-time
 * constant, the Java compiler copies its value into each class that reads it, so changing a number
 * means recompiling every user. The codes are plain ints rather than enums, so the same number
 * means different things in different groups and nothing stops a value from one group being passed
 * where another is expected.
 */
package com.samsung.android.arscene.common;

/**
 * Only groups the nested holders; callers reach values through paths such as
 * VizARConstants.Doodle.Pen.GLOW, and final blocks subclassing of the outer class.
 */
public final class VizARConstants {

    /* CameraFacing
    * 0 = Back Facing
    * 1 = Front Facing */
    public static class CameraFacing {
        /**
         * Back is 0 and front is 1; no other facing value is defined here.
         */
        public static final int BACK = 0;
        public static final int FRONT = 1;
    }

    /*ImageFormat
    *  0 = JPEG
    *  1 = HEIF
    *  2 = NV21
    * */
    public static class ImageFormat {
        /**
         * JPEG, HEIF and NV21 take 0 to 2 in declaration order.
         */
        public static final int JPEG = 0;
        public static final int HEIF = 1;
        public static final int NV21 = 2;
    }

    /*SnapImage Format*/
    public static class PickingImageFormat {
        /**
         * Shares the 0 to 2 range with ImageFormat but not its meanings: 0 is ARGB8888 here and
         * JPEG there, and only 2 means NV21 in both, so the two groups must not be mixed.
         */
        public static final int IMAGE_FORMAT_ARGB8888 = 0;
        public static final int IMAGE_FORMAT_RGB888 = 1;
        public static final int IMAGE_FORMAT_YUVNV21 = 2;
    }

    /* Size
     * PEN_SIZE: Size of pen while rendering 3d mode */
    public static class Size {
        /**
         * Space-mode pen sizes run from 0.0025 to 0.06, while the snack limits share the same
         * minimum but cap lower at 0.04.
         */
        public static final float PEN_SIZE_MAX = 0.06f;
        public static final float PEN_SIZE_MIN = 0.0025f;
        public static final float PEN_SIZE_SNACK_MAX = 0.04f;
        public static final float PEN_SIZE_SNACK_MIN = 0.0025f;

        /**
         * The products are folded at compile time, giving 0.225f for the face maximum and 0.01f
         * for the face minimum.
         */
        public static final float PEN_SIZE_MAX_FACE = 0.45f * 0.5f;
        public static final float PEN_SIZE_MIN_FACE = 0.02f * 0.5f;

        /**
         * Evaluates to 0.145f, below the 0.225f regular face maximum, with the same 0.01f minimum.
         */
        public static final float PEN_SIZE_SNACK_MAX_FACE = 0.29f * 0.5f;
        public static final float PEN_SIZE_SNACK_MIN_FACE = 0.02f * 0.5f;

        /**
         * The glow range is 0.04f to 0.675f, wider at both ends than the 0.01f to 0.225f regular
         * face range; the glow maximum is three times PEN_SIZE_MAX_FACE.
         */
        public static final float PEN_SIZE_GLOW_MIN_FACE = 0.02f * 2f;
        public static final float PEN_SIZE_GLOW_MAX_FACE = 0.45f * 1.5f;

        /**
         * The face contour scale below is exactly three times this value, since 0.16704 times 3
         * gives 0.50112.
         */
        public static final float SPACE_CONTOUR_TO_MESH_SCALE = 0.16703999f;
        public static final float SPACE_IMAGE_TO_MESH_SCALE = 0.24f;
        /**
         * Folds to 0.14f; FACE_TEXT_SCALE folds to 0.56f, four times this value, because 0.64 is
         * four times 0.16 and both share the 0.875 factor.
         */
        public static final float SPACE_TEXT_SCALE = 0.16f * 0.875f;

        /**
         * Being three times SPACE_CONTOUR_TO_MESH_SCALE, it must be kept in step with that value
         * if either one changes.
         */
        public static final float FACE_CONTOUR_TO_MESH_SCALE = 0.50112f;
        public static final float FACE_TEXT_SCALE = 0.64f * 0.875f;
    }


    /* AnchorType */
    public static class AnchorType {
        /**
         * Anchor codes run 0 to 9 with no gaps; ANCHOR_NONE is the highest value, 9, not a
         * negative sentinel like the -1 "none" codes elsewhere in this class.
         */
        public static final int FACE_ANCHOR = 0;
        public static final int SPACE_ANCHOR = 1;
        public static final int HORIZONTAL_SURFACE_UP = 2;
        public static final int HORIZONTAL_SURFACE_DOWN = 3;
        public static final int VERTICAL_SURFACE = 4;
        public static final int NON_PLANAR_SURFACE = 5;
        public static final int VIRTUAL_ANCHOR = 6;
        public static final int PLANE_ANCHOR = 7;
        public static final int SURFACE_ANY = 8;
        public static final int ANCHOR_NONE = 9;
    }

    /* TouchEvent
     * TOUCH_DOWN, when user touch is down (touch is detected)
     * TOUCH_UP, when user touch is up (touch is done)
     * TOUCH_MOVE, when user is moving his finger
     * TOUCH_LONG_PRESS - long touch pressed
     * TOUCH_NONE : used for internal operation*/
    public static class TouchEvent {
        /**
         * Touch phases take 0 to 3, and TOUCH_NONE sits outside that range at -1.
         */
        public static final int TOUCH_DOWN = 0;
        public static final int TOUCH_UP = 1;
        public static final int TOUCH_MOVE = 2;
        public static final int TOUCH_LONG_PRESS = 3;
        public static final int TOUCH_NONE = -1;
    }

    /* MessageType
     * INFO - Code path for INFO
     * PLANE_AVAILABLE - For tracking plane */
    public static class MessageType {
        /**
         * Message codes are neither contiguous nor declared in numeric order; the 34 fields use 1
         * to 3, 5 to 9, 16 to 18, 21 to 25, 32 to 41 and 48 to 55, and no two share a value, so
         * they can all be case labels in one switch without a compile error.
         */
        public static final int INFO = 1;
        public static final int STILL_IMAGE = 2;
        public static final int SNAP_IMAGE = 3;
        public static final int HOST_COMPLETED = 5;
        public static final int RESOLVE_COMPLETED = 6;
        /**
         * Same name as Doodle.DrawState.START_STROKE but a different number, 7 against 0, so the
         * two cannot stand in for each other.
         */
        public static final int START_STROKE = 7;
        public static final int OBJECT_SELECT = 8;
        public static final int PLANE_AVAILABLE = 9;
        /**
         * Codes jump from 41 to 48 here, and the rest of this run climbs by one up to ROTATE at
         * 55.
         */
        public static final int PREVIEW_UPDATED = 48;
        public static final int ANIMATION_COMPLETED = 49;
        public static final int SURFACE_TO_SPACE_ANCHOR_SWITCH = 50;
        public static final int SPACE_TO_SURFACE_ANCHOR_SWITCH = 51;
        public static final int MINMAX_SCALE_REACHED = 52;
        public static final int REMOVE_FACE_ACTION = 53;
        public static final int OBJECT_TAP = 54;
        /**
         * Differs from Text.Animation.ROTATE, which is 4.
         */
        public static final int ROTATE = 55;

        /**
         * Takes 18, right after UNDO_LIST at 16 and REDO_LIST at 17, so a new message code must
         * avoid it as well.
         */
        public static final int MAX_OBJECT = 18;

        /* This message type is to perform various undo/redo operations on Objects.*/
        public static final int REDO_LIST = 17;
        public static final int UNDO_LIST = 16;
        public static final int AUTOFILL = 22;
        public static final int SCALE = 23;
        public static final int TRANSLATE = 24;
        public static final int UNDO_FACE_OBJECT = 25;
        /**
         * The pet and stack pairs put redo at undo plus one, 33 and 34, 35 and 36, but the face
         * pair is 25 and 32, so code must not derive a redo code by adding one to an undo code.
         */
        public static final int REDO_FACE_OBJECT = 32;


        /* Used for Pet Mode */
        public static final int UNDO_PET_OBJECT = 33;
        public static final int REDO_PET_OBJECT = 34;

        /* Stack and List Operations */
        public static final int UNDO_STACK = 35;
        public static final int REDO_STACK = 36;
        public static final int INIT_STACK = 37;
        public static final int DESTROY_STACK = 38;

        /* Picking type messages*/
        public static final int PICKING_ERROR = 39;
        public static final int PICKING_SUCCESS = 40;
        public static final int OBJECT_DESELECT = 41;



        /**
         * Declared last but numerically just below AUTOFILL at 22.
         */
        public static final int TEXT_EDIT = 21;
    }

    /* Doodle
     * DOODLE_INVALID - Indicates invalid doodle
     */
    public static class Doodle {
        /**
         * Uses -1 as the invalid marker, while DrawState.INVALID below is 3; each applies only
         * within its own group.
         */
        public static final int DOODLE_INVALID = -1;

        /* DrawState
         * START_STROKE - Indicates start stroke
         * END_STROKE - Indicates end stroke
         * ADD_POINT_TO_STROKE - Indicates draw move
         * INVALID Invalid drawing state*/
        public static class DrawState {
            /**
             * Stroke states take 0 to 3, with INVALID as the highest value rather than a negative
             * one.
             */
            public static final int START_STROKE = 0;
            public static final int END_STROKE = 1;
            public static final int ADD_POINT_TO_STROKE = 2;
            public static final int INVALID = 3;
        }

        /* PenMesh which can be Line/Tile/Volume/Variant Radius/Variant Volume
         * LINE enum represent LINE property for pen
         * TILE represent TILE property for pen
         * VOLUME represent VOLUME property for pen
         * VARY_VOLUME represent VARY volume & radius property for pen*/
        public static class PenMesh {
            /**
             * Mesh kinds run 0 to 9 with no gaps.
             */
            public static final int LINE = 0;
            public static final int TILE = 1;
            public static final int VOLUME = 2;
            public static final int VARY_VOLUME = 3;
            public static final int FIXED = 4;
            public static final int ONE_SIDED = 5;
            public static final int RIBBON = 6;
            public static final int BUBBLE2 = 7;
            public static final int BUBBLE4 = 8;
            public static final int VARY_SPEED = 9;
        }

        /* OrganicPen - Describes style/textures for Organic Pen */
        public static class OrganicPen {
            /**
             * Styles run 0 to 7; the lite variants sit at 6 and 7 after the full ones rather than
             * next to ROPE at 4 and SNACK at 5.
             */
            public static final int FUR = 0;
            public static final int LEATHER = 1;
            public static final int CARVED_STONE = 2;
            public static final int CARVED_WOOD = 3;
            public static final int ROPE = 4;
            public static final int SNACK = 5;
            public static final int ROPE_LITE = 6;
            public static final int SNACK_LITE = 7;
        }

        /* PBRPen - Describes style/textures for PBR pen */
        public static class PBRPen {
            /**
             * Styles run 0 to 9 with no gaps.
             */
            public static final int METAL = 0;
            public static final int LOLIPOP_1 = 1;
            public static final int LOLIPOP_2 = 2;
            public static final int LOLIPOP_3 = 3;
            public static final int BLACK_DOT = 4;
            public static final int PINK_METAL = 5;
            public static final int PURPLE_METAL = 6;
            public static final int WHITE_METAL = 7;
            public static final int GRADIENT = 8;
            public static final int DYNAMIC_GRADIENT = 9;
        }

        /* StampPen - Describes textures for Stamp Pen */
        public static class StampPen {
            /**
             * Stamp codes start at 1, not 0, and run without gaps to 38; no field here uses 0.
             */
            public static final int HEART = 1;
            public static final int STAR = 2;
            public static final int CANDY = 3;
            public static final int NEON = 4;
            public static final int NOTE = 5;
            public static final int CROWN = 6;
            public static final int CLOUD = 7;
            public static final int LOVE = 8;
            public static final int SMILE = 9;
            public static final int EARTH = 10;
            public static final int BLAHS = 11;
            public static final int CAT = 12;
            public static final int CLOUDS = 13;
            public static final int CLOUDFLAT = 14;
            public static final int CLOUDPAINT1 = 15;
            public static final int CLOUDPAINT2 = 16;
            public static final int EARTHS = 17;
            public static final int GOLDED = 18;
            public static final int HAPPY = 19;
            public static final int HAPPYNEWYEAR = 20;
            public static final int HEARTS = 21;
            public static final int HEY = 22;
            public static final int ITSNEW = 23;
            public static final int JORDAN = 24;
            public static final int LAKERS = 25;
            public static final int LETS = 26;
            public static final int LOVEIT = 27;
            public static final int LUCK = 28;
            public static final int NFL = 29;
            public static final int OHLALA = 30;
            public static final int OUI = 31;
            public static final int PLAY = 32;
            public static final int QUEEN = 33;
            public static final int SMILES = 34;
            public static final int STARS = 35;
            public static final int THUMB = 36;
            public static final int TODAY = 37;
            public static final int TREE = 38;
        }

        /* Pen - Describes pen types */
        public static class Pen {
            /**
             * Pen types run 0 to 13, then continue at 21 to 23; no field here uses 14 to 20, so
             * the codes cannot serve as array indexes or loop bounds.
             */
            public static final int FLAT = 0;
            public static final int SOLID = 1;
            public static final int PBR = 2;
            public static final int GLOW = 3;
            public static final int GLASS = 4;
            public static final int HIGHLIGHT = 5;
            public static final int STAMP = 6;
            public static final int ORGANIC = 7;
            public static final int PARTICLE = 8;
            public static final int TEXTURE = 9;
            public static final int SOLID_MATT = 10;
            public static final int PATH = 11;
            public static final int WIREFRAME = 12;
            public static final int METALLIC = 13;
            public static final int GLASS_LITE = 21;
            public static final int MELT = 22;
            public static final int UNLIT = 23;
        }

        /* ParticlePen - Describes style/textures for Particle Pen */
        public static class ParticlePen {
            /**
             * Styles run 0 to 9; PARTICLE_5_LITE is 9, not adjacent to PARTICLE_5 at 4.
             */
            public static final int PARTICLE_1 = 0;
            public static final int PARTICLE_2 = 1;
            public static final int PARTICLE_3 = 2;
            public static final int PARTICLE_4 = 3;
            public static final int PARTICLE_5 = 4;
            public static final int PARTICLE_6 = 5;
            public static final int PARTICLE_7 = 6;
            public static final int PARTICLE_8 = 7;
            public static final int PARTICLE_NEON = 8;
            public static final int PARTICLE_5_LITE = 9;
        }
    }

    /* ShadowQuality - Describes quality of Shadow */
    public static class Shadow {
        public static class Quality {
            /**
             * A lower number means better shadows from HIGH at 0 to LOW at 2, and NO_SHADOW at 3
             * sits past LOW, so a numeric comparison treats it as below the lowest quality.
             */
            public static final int HIGH = 0;
            public static final int MID = 1;
            public static final int LOW = 2;
            public static final int NO_SHADOW = 3;
        }
    }

    /* Picking */
    public static class Picking {
        /*Picking Animations*/
        public static class Animation {
            /**
             * NONE is -1, and the animations run 0 to 5.
             */
            public static final int NONE = -1;
            public static final int BOUNCE_ON_SPOT = 0;
            public static final int FLOAT = 1;
            public static final int HOP_ORIGINAL = 2;
            public static final int HOP_STRETCHED = 3;
            public static final int SPIN_ROTATE = 4;
            public static final int BLEND = 5;
        }

        public static class Status {
            /**
             * Only FAILED is negative; the other states run 0 to 3, ending at CONTOUR_FOUND.
             */
            public static final int FAILED = -1;
            public static final int IDLE = 0;
            public static final int IN_PROCESS = 1;
            public static final int NOT_STABLE = 2;
            public static final int CONTOUR_FOUND = 3;
        }
    }

    /* Text */
    public static class Text {

        /* Mode*/
        public static class Mode {
            /**
             * Modes run 0 to 6 with no gaps.
             */
            public static final int NORMAL = 0;
            public static final int PLATE = 1;
            public static final int EXTRUSION_DARK = 2;
            public static final int EXTRUSION_CONTRAST = 3;
            public static final int EXTRUSION_SINGLE = 4;
            public static final int EXTRUSION_FLAT = 5;
            public static final int STROKE = 6;
        }

        /* FontType*/
        public static class FontType {
            /**
             * Font themes run 0 to 4, with THEME_DEFAULT at 0.
             */
            public static final int THEME_DEFAULT = 0;
            public static final int THEME_TIDY = 1;
            public static final int THEME_GRADIENT = 2;
            public static final int THEME_TYPEWRITER = 3;
            public static final int THEME_SLIM = 4;
        }

        /* Alignment*/
        public static class Alignment {
            /**
             * Values do not start at 0 and are not ascending in declaration order (19, 17, 21), so
             * they are not indexes and only the named constants should be passed on.
             */
            public static final int LEFT = 19;
            public static final int CENTER = 17;
            public static final int RIGHT = 21;
        }

        /*TextAnimations*/
        public static class Animation {
            /**
             * Shares names with other animation groups but not their numbers: HAPPY_DANCE is 11
             * here and 0 in GLTF3D.Animation, and ROTATE is 4 here.
             */
            public static final int NONE = -1;
            public static final int BOUNCE = 0;
            public static final int GROW = 1;
            public static final int GROW_BOTTOM = 2;
            public static final int JUMP = 3;
            public static final int ROTATE = 4;
            public static final int WAVE = 5;
            public static final int PROXIMITY_SPIN_Y = 6;
            public static final int PROXIMITY_SPIN_Z = 7;
            public static final int COLOR_CHANGE = 8;
            public static final int AMBIENT_COLOR = 9;
            public static final int JUMP_FLIP = 10;
            public static final int HAPPY_DANCE = 11;
        }

        /* Text UpdateTypes */
        public static class UpdateType {
            /**
             * Update kinds run 0 to 3.
             */
            public static final int MESH_FULL = 0;
            public static final int MESH_COLOR = 1;
            public static final int MATERIAL_COLOR = 2;
            public static final int MATERIAL = 3;
        }
    }

    /* GLTF3D */
    public static class GLTF3D {
        /*GLTF Animations*/
        public static class Animation {
            /**
             * NONE is -1 and the animations run 0 to 4; FLOAT and SPIN_ROTATE equal 1 and 4, the
             * same numbers as in Picking.Animation.
             */
            public static final int NONE = -1;
            public static final int HAPPY_DANCE = 0;
            public static final int FLOAT = 1;
            public static final int BACK_FLIP = 2;
            public static final int JUMP_AND_FLIP = 3;
            public static final int SPIN_ROTATE = 4;
        }
    }

    /* Node */
    public static class Node {
        public static class Type {
            /**
             * Type codes are declared out of numeric order and leave 3 to 7, 9 and 15 unused; the
             * three background sources take 0 to 2.
             */
            public static final int BACKGROUND_SOURCE_IMAGE = 0;
            public static final int BACKGROUND_SOURCE_VIDEO = 1;
            public static final int BACKGROUND_SOURCE_CAMERA = 2;
            public static final int DOODLE = 11;
            public static final int DOODLE_FILL = 18;
            public static final int TEXT_3D_GROUP = 16;
            public static final int JPG = 17;
            public static final int TEXT_3D = 10;
            public static final int GLTF3D = 8;
            public static final int RAW_MESH = 13;
            public static final int GIF = 14;
            public static final int ANCHOR = 12;
            public static final int PICKING = 19;

            /**
             * The glTF subtypes take 20 to 23, above every node type code in this holder, so they
             * never collide with one.
             */
            public static final int GLTF3D_SUBTYPE_CANVAS = 20;
            public static final int GLTF3D_SUBTYPE_FRAME = 21;

            public static final int GLTF3D_SUBTYPE_SIMPLE = 22;
            public static final int GLTF3D_SUBTYPE_NONE = 23;
        }

        public static class Name {
            /**
             * Each value is a compile-time constant string and is therefore interned, but
             * comparisons with names built at run time still need equals.
             */
            public static final String NO_PARENT = "NO_PARENT";
            public static final String GAME_NODE = "GAME_NODE";
            public static final String GAME_NODE_FACE = "GAME_NODE";
            public static final String GAME_NODE_STAMP = "GAME_NODE_STAMP";
            public static final String GAME_NODE_TEXT = "GAME_NODE_TEXT";
            public static final String GAME_NODE_JPG = "GAME_NODE_JPG";
            public static final String GAME_NODE_GIF = "GAME_NODE_GIF";
            public static final String GAME_NODE_GROUP_DOODLE = "GAME_NODE_GROUP_DOODLE";
            public static final String GAME_NODE_DOODLE = "GAME_NODE_DOODLE";
            public static final String GAME_NODE_OBJ = "GAME_NODE_OBJ";

            public static final String GAME_NODE_PICKING = "GAME_NODE_PICKING";

            public static final String GAME_NODE_PET_STAMP = "GAME_NODE_PET_STAMP";
            public static final String GAME_NODE_PET_TEXT = "GAME_NODE_PET_TEXT";
            public static final String GAME_NODE_PET_DOODLE = "GAME_NODE_PET_DOODLE";
            public static final String GAME_NODE_PET_OBJ = "GAME_NODE_PET_OBJ";
            public static final String GAME_NODE_PET_GIF = "GAME_NODE_PET_GIF";


            public static final String GAME_NODE_FACE_STAMP = "GAME_NODE_FACE_STAMP";
            public static final String GAME_NODE_FACE_TEXT = "GAME_NODE_FACE_TEXT";
            public static final String GAME_NODE_FACE_JPG = "GAME_NODE_FACE_JPG";
            public static final String GAME_NODE_FACE_GIF = "GAME_NODE_FACE_GIF";
            public static final String GAME_NODE_FACE_DOODLE = "GAME_NODE_FACE_DOODLE";
            public static final String GAME_NODE_FACE_OBJ = "GAME_NODE_FACE_OBJ";

            public static final String GAME_NODE_FACE_DOODLE_FILL = "GAME_NODE_FACE_DOODLE_FILL";

            public static final String GAME_NODE_DOODLE_FILL = "GAME_NODE_DOODLE_FILL";

            public static final String GAME_NODE_PET_DOODLE_FILL = "GAME_NODE_PET_DOODLE_FILL";
        }

        public static class State {
            /**
             * Node states run 0 to 5 with no gaps, from UNINITIALIZED at 0 to DELETE at 5.
             */
            public static final int GAME_NODE_STATE_UNINITIALIZED = 0;
            public static final int GAME_NODE_STATE_LOADED = 1;
            public static final int GAME_NODE_STATE_ANCHORED = 2;
            public static final int GAME_NODE_STATE_IDLE = 3;
            public static final int GAME_NODE_STATE_EXIT = 4;
            public static final int GAME_NODE_STATE_DELETE = 5;
        }
    }
}
