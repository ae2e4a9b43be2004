/*
 * Exposes script-callable functions that open native windows, pack script lists into flat
 * primitive arrays for native drawing calls, advance small physics steps for a bouncing ball and a
 * platformer player, test rectangle and pixel-colour collisions, and queue callbacks onto a
 * background thread. The constructor registers each method object by name, either on the top-level
 * module or on one of four submodules. Each method reads positional arguments, checks list shapes
 * and numeric ranges, converts values through the shared number helper, and then either returns a
 * fresh state list or forwards a window handle to ZPENativeGraphics. The handle returned by
 * create_window is passed back as the first argument of later window calls. Apart from that
 * handle, the only state shared across calls is the single-thread executor.
 */
package solnotra.zpe.core.modules;

import solnotra.zpe.core.ZPEModule;
import solnotra.zpe.core.ZPENativeGraphics;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPECallable;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPENumber;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GraphicsModule extends ZPEModule {
    /**
     * One worker thread shared by every instance of the module. Because the executor has a single
     * thread, queued callbacks run one at a time in the order they were submitted. Marking the
     * thread as a daemon means it does not keep the JVM alive once the rest of the program has
     * finished.
     */
    private static final ExecutorService GAME_EVENTS = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "zpe-game-events");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The name "draw_frame" is registered twice without conflict: once on this module for the star
     * scene, and once on the Platformer submodule, which is a separate module object.
     */
    public GraphicsModule() {
        super("Graphics");
        addMethod(this, "create_window", new create_window());
        addMethod(this, "is_open", new is_open());
        addMethod(this, "draw_frame", new draw_frame());
        addMethod(this, "step_ball", new step_ball());
        addMethod(this, "key_down", new key_down());
        addMethod(this, "draw_maze_frame", new draw_maze_frame());
        addMethod(this, "close", new close());

        ZPEModule platformer = new ZPEModule("Platformer");
        addMethod(platformer, "step", new step_platformer());
        addMethod(platformer, "draw_frame", new draw_platformer_frame());
        addSubmodule("Platformer", platformer);
        ZPEModule sprite = new ZPEModule("Sprite");
        addMethod(sprite, "load", new load_sprite());
        addMethod(sprite, "touching_sprite", new touching_sprite());
        addMethod(sprite, "touching_rectangles", new touching_rectangles());
        addSubmodule("Sprite", sprite);
        ZPEModule collision = new ZPEModule("Collision");
        addMethod(collision, "touching_colour", new touching_colour());
        addSubmodule("Collision", collision);
        ZPEModule async = new ZPEModule("Async");
        addMethod(async, "run", new run_async());
        addSubmodule("Async", async);
    }

    @Override
    public String getModuleDescription() {
        return "Creates native graphics windows and draws batched 2D scenes.";
    }

    /**
     * Shared base for every method here, so each one reports permission level 0 and the same
     * version string.
     */
    private abstract static class GraphicsMethod implements ZPEModuleMethod {
        @Override
        public int permissionLevel() {
            return 0;
        }

        @Override
        public String version() {
            return "0.1";
        }
    }

    private static final class create_window extends GraphicsMethod {
        @Override
        public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
            // Width and height are truncated by the int cast, so 640.9 becomes 640. The native
            // call returns 0 to signal failure, which the next line turns into a script error.
            long handle = ZPENativeGraphics.createWindow(args[0].toString(),
                    (int) number(args[1]), (int) number(args[2]));
            if (handle == 0L) {
                throw new ZPERuntimeException("Graphics could not create a native window.");
            }
            return new ZPENumber(handle);
        }

        @Override
        public String manualHeader() {
            return "create_window ({string} title, {number} width, {number} height)";
        }

        @Override
        public String manualEntry() {
            return "Creates and displays a native 2D graphics window. Returns its handle.";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{120};
        }
    }

    private static final class is_open extends GraphicsMethod {
        @Override
        public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
            return new ZPEBoolean(ZPENativeGraphics.isOpen((long) number(args[0])));
        }

        @Override
        public String manualHeader() {
            return "is_open ({number} window)";
        }

        @Override
        public String manualEntry() {
            return "Returns whether the graphics window is still open.";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }
    }

    private static final class draw_frame extends GraphicsMethod {
        @Override
        public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
            // Only the stars argument is type-checked. The handle and the hole values go through
            // number(), which accepts numbers or numeric strings.
            if (!(args[1] instanceof ZPEList)) {
                throw new ZPERuntimeException("Graphics::draw_frame expects a list of star positions.");
            }
            ZPEList positions = (ZPEList) args[1];
            // Stars are flattened as consecutive x, y, size triples. Two stars give 6 doubles, and
            // the second star sits at indices 3 to 5.
            double[] packed = new double[positions.size() * 3];
            for (int i = 0; i < positions.size(); i++) {
                // Each entry must be a list of at least three items. Any items beyond the third
                // are ignored.
                if (!(positions.get(i) instanceof ZPEList) || ((ZPEList) positions.get(i)).size() < 3) {
                    throw new ZPERuntimeException("Each star must be [x, y, size].");
                }
                ZPEList star = (ZPEList) positions.get(i);
                packed[i * 3] = number(star.get(0));
                packed[i * 3 + 1] = number(star.get(1));
                packed[i * 3 + 2] = number(star.get(2));
            }
            ZPENativeGraphics.drawFrame((long) number(args[0]), packed,
                    number(args[2]), number(args[3]), number(args[4]));
            return ZPEBoolean.TRUE();
        }

        @Override
        public String manualHeader() {
            return "draw_frame ({number} window, {list} stars, {number} hole_x, {number} hole_y, {number} hole_radius)";
        }

        @Override
        public String manualEntry() {
            return "Presents a frame. Stars is a list of [x, y, size] triples in normalized -1 to 1 coordinates.";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }
    }

    private static final class step_ball extends GraphicsMethod {
        @Override
        public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
            // The state must hold at least four values. The result always has exactly four, so it
            // can be passed straight back in on the next frame.
            if (!(args[0] instanceof ZPEList) || ((ZPEList) args[0]).size() < 4) {
                throw new ZPERuntimeException("Graphics::step_ball expects ball state [x, y, velocity_x, velocity_y].");
            }
            if (!(args[3] instanceof ZPEList) || ((ZPEList) args[3]).size() < 3) {
                throw new ZPERuntimeException("Graphics::step_ball expects bounds [left, right, floor].");
            }
            ZPEList state = (ZPEList) args[0];
            ZPEList bounds = (ZPEList) args[3];
            double x = number(state.get(0));
            double y = number(state.get(1));
            double velocityX = number(state.get(2));
            double velocityY = number(state.get(3));
            double gravity = number(args[1]);
            double delta = number(args[2]);
            double left = number(bounds.get(0));
            double right = number(bounds.get(1));
            double floor = number(bounds.get(2));
            double restitution = number(args[4]);
            double stopSpeed = number(args[5]);
            // Rejects a time step outside 0 to 0.1, bounds where left is not below right,
            // restitution outside 0 to 1, and a negative stop speed. A delta of 0 is allowed, and
            // gravity has no range check.
            if (delta < 0 || delta > 0.1 || left >= right || restitution < 0 || restitution > 1 || stopSpeed < 0) {
                throw new ZPERuntimeException("Graphics::step_ball received invalid time, bounds, bounce, or stop settings.");
            }
            // A ball at rest on or below the floor skips gravity and is snapped to the floor. This
            // keeps a resting ball from creeping downward frame after frame.
            if (y <= floor && velocityX == 0 && velocityY == 0) {
                return ballState(x, floor, 0, 0);
            }
            // Velocity is updated before position, so the move uses the new velocity. For example,
            // y = 1, vy = 0, gravity 9.8 and delta 0.1 give vy = -0.98 and y = 0.902.
            velocityY -= gravity * delta;
            x += velocityX * delta;
            y += velocityY * delta;
            // The ball is clamped to the wall, and its horizontal velocity is flipped only if it
            // is still heading outward, so a ball already moving back inward is not flipped again.
            // Wall hits keep full horizontal speed, because restitution applies only at the floor.
            if (x < left) {
                x = left;
                if (velocityX < 0) velocityX = -velocityX;
            } else if (x > right) {
                x = right;
                if (velocityX > 0) velocityX = -velocityX;
            }
            // Here -velocityY is the downward impact speed. With vy = -0.5 and stopSpeed 0.6 the
            // ball stops dead, and both velocities are zeroed. With vy = -2 and restitution 0.5 it
            // bounces back up at 1.0.
            if (y < floor) {
                y = floor;
                if (-velocityY <= stopSpeed) {
                    velocityX = 0;
                    velocityY = 0;
                } else {
                    velocityY = -velocityY * restitution;
                }
            }
            return ballState(x, y, velocityX, velocityY);
        }

        @Override
        public String manualHeader() {
            return "step_ball ({list} state, {number} gravity, {number} delta, {list} bounds, {number} restitution, {number} stop_speed)";
        }

        @Override
        public String manualEntry() {
            return "Advances [x, y, velocity_x, velocity_y] with gravity, side-wall collisions, floor bounce, and automatic rest. Bounds is [left, right, floor].";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{122};
        }
    }

    /**
     * Builds a new list in the same x, y, velocity_x, velocity_y order that step_ball reads, so
     * scripts can feed the result back in unchanged.
     */
    private static ZPEList ballState(double x, double y, double velocityX, double velocityY) {
        ZPEList state = new ZPEList();
        state.add(new ZPENumber(x));
        state.add(new ZPENumber(y));
        state.add(new ZPENumber(velocityX));
        state.add(new ZPENumber(velocityY));
        return state;
    }

    private static final class step_platformer extends GraphicsMethod {
        @Override
        public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
            if (!(args[0] instanceof ZPEList) || ((ZPEList) args[0]).size() < 5) {
                throw new ZPERuntimeException("Graphics::Platformer::step expects [x, y, velocity_x, velocity_y, grounded].");
            }
            if (!(args[4] instanceof ZPEList)) {
                throw new ZPERuntimeException("Graphics::Platformer::step expects a list of [x, top, width] platforms.");
            }
            ZPEList state = (ZPEList) args[0];
            ZPEList platforms = (ZPEList) args[4];
            double x = number(state.get(0));
            double y = number(state.get(1));
            double velocityY = number(state.get(3));
            // Grounded counts as true only when the fifth element is a ZPEBoolean holding true.
            // Any other type reads as false.
            boolean grounded = state.get(4) instanceof ZPEBoolean && ((ZPEBoolean) state.get(4)).getValue();
            // The horizontal input is clamped to -1 to 1, so an input of 3 moves at full speed to
            // the right, just like 1.
            double axis = Math.max(-1, Math.min(1, number(args[1])));
            boolean jump = args[2] instanceof ZPEBoolean && ((ZPEBoolean) args[2]).getValue();
            double delta = number(args[3]);
            double gravity = number(args[5]);
            double moveSpeed = number(args[6]);
            double jumpSpeed = number(args[7]);
            // Half extents of the player box in normalized units. The box is 0.07 wide and 0.12
            // tall, and y is its centre.
            double halfWidth = 0.035;
            double halfHeight = 0.06;
            // Gravity must be non-negative because it is subtracted below, so a positive value
            // pulls the player downward.
            if (delta < 0 || delta > 0.1 || gravity < 0 || moveSpeed < 0 || jumpSpeed < 0) {
                throw new ZPERuntimeException("Graphics::Platformer::step received invalid physics values.");
            }
            // Horizontal velocity is rebuilt every step from the input times moveSpeed. With no
            // input, the player stops at once, with no sliding.
            double velocityX = axis * moveSpeed;
            // A jump starts only when the previous step left the player grounded, which stops the
            // player jumping again in mid-air.
            if (jump && grounded) {
                velocityY = jumpSpeed;
                grounded = false;
            }
            // Foot height before the move, used below to test whether the player crossed a
            // platform top from above.
            double oldFoot = y - halfHeight;
            // The centre is clamped so the box stays inside the -1 to 1 world. With halfWidth
            // 0.035, x stays between -0.965 and 0.965.
            double nextX = Math.max(-1 + halfWidth, Math.min(1 - halfWidth, x + velocityX * delta));
            // Uses the velocity after gravity, matching the update on the next line. With y = 0.5,
            // vy = 0, gravity 2 and delta 0.05, nextY = 0.5 + (-0.1 × 0.05) = 0.495.
            double nextY = y + (velocityY - gravity * delta) * delta;
            velocityY -= gravity * delta;
            // Grounded is cleared and is only set again by a landing. A player standing on a
            // platform still lands every frame, because gravity makes vy negative and the old foot
            // equals the top, so grounded stays true while they stand there.
            grounded = false;
            // Platforms are tested only while the player is falling or still. A rising player
            // passes up through them, which makes the platforms one-way.
            if (velocityY <= 0) {
                for (int i = 0; i < platforms.size(); i++) {
                    if (!(platforms.get(i) instanceof ZPEList) || ((ZPEList) platforms.get(i)).size() < 3) {
                        throw new ZPERuntimeException("Each platform must be [center_x, top_y, width].");
                    }
                    ZPEList platform = (ZPEList) platforms.get(i);
                    double center = number(platform.get(0));
                    double top = number(platform.get(1));
                    double width = number(platform.get(2));
                    // Uses strict comparisons, so boxes that only touch at their side edges do not
                    // count as overlapping.
                    boolean overlapsX = nextX + halfWidth > center - width / 2
                            && nextX - halfWidth < center + width / 2;
                    // The foot must start at or above the top and end at or below it, with a
                    // 0.0001 tolerance so that standing exactly on the top still counts. For
                    // example, with top 0, oldFoot 0.01 and a next foot of -0.02, the player lands
                    // and nextY becomes 0.06.
                    if (overlapsX && oldFoot >= top - 0.0001 && nextY - halfHeight <= top + 0.0001) {
                        nextY = top + halfHeight;
                        velocityY = 0;
                        grounded = true;
                        // The first matching platform in list order wins, even if several overlap.
                        break;
                    }
                }
            }
            return platformerState(nextX, nextY, velocityX, velocityY, grounded);
        }

        @Override
        public String manualHeader() {
            return "Graphics::Platformer::step ({list} state, {number} horizontal, {boolean} jump, {number} delta, {list} platforms, {number} gravity, {number} move_speed, {number} jump_speed)";
        }

        @Override
        public String manualEntry() {
            return "Advances [x, y, vx, vy, grounded] with horizontal movement, jumping, gravity, and one-way platform landings. Platforms are [center_x, top_y, width].";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{122};
        }
    }

    /**
     * Adds grounded as the fifth element, matching the layout that step_platformer reads.
     */
    private static ZPEList platformerState(double x, double y, double velocityX, double velocityY, boolean grounded) {
        ZPEList state = ballState(x, y, velocityX, velocityY);
        state.add(new ZPEBoolean(grounded));
        return state;
    }

    private static final class load_sprite extends GraphicsMethod {
        @Override
        public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
            // Columns and rows are truncated to ints and must be at least 1. Use 1 by 1 for a
            // single image.
            int frameColumns = (int) number(args[2]);
            int frameRows = (int) number(args[3]);
            if (frameColumns < 1 || frameRows < 1) {
                throw new ZPERuntimeException("Graphics::Sprite::load requires positive sprite-sheet columns and rows.");
            }
            return new ZPEBoolean(ZPENativeGraphics.loadSprite((long) number(args[0]), args[1].toString(),
                    frameColumns, frameRows));
        }

        @Override
        public String manualHeader() {
            return "Graphics::Sprite::load ({number} window, {string} path, {number} columns, {number} rows)";
        }

        @Override
        public String manualEntry() {
            return "Loads an SVG or raster sprite image. Use 1 by 1 for a single image, or the sprite-sheet grid size.";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }
    }

    private static final class draw_platformer_frame extends GraphicsMethod {
        @Override
        public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
            // Only the x and y of the player state are read here. Any other elements are ignored.
            if (!(args[1] instanceof ZPEList) || !(args[2] instanceof ZPEList)) {
                throw new ZPERuntimeException("Graphics::Platformer::draw_frame expects platform and player-state lists.");
            }
            ZPEList platforms = (ZPEList) args[1];
            ZPEList state = (ZPEList) args[2];
            if (state.size() < 2) {
                throw new ZPERuntimeException("Platformer player state must contain x and y.");
            }
            if (!(args[7] instanceof ZPEList)) {
                throw new ZPERuntimeException("Graphics::Platformer::draw_frame expects a list of sprites.");
            }
            ZPEList sprites = (ZPEList) args[7];
            // Space is allocated for 7 doubles per sprite: x, y, width, height and the three
            // colour channels. Hidden sprites are skipped, so the array is trimmed afterwards.
            double[] packed = new double[sprites.size() * 7];
            int spriteCount = 0;
            for (int i = 0; i < sprites.size(); i++) {
                if (!(sprites.get(i) instanceof ZPEObject)) {
                    throw new ZPERuntimeException("Each sprite must be a Sprite object.");
                }
                ZPEObject sprite = (ZPEObject) sprites.get(i);
                // A sprite with no visible property is drawn. A visible property that is present
                // but not boolean counts as hidden.
                if (!booleanProperty(sprite, "visible", true)) continue;
                double width = propertyNumber(sprite, "width");
                double height = propertyNumber(sprite, "height");
                if (width < 0 || height < 0) {
                    throw new ZPERuntimeException("Sprite dimensions must be non-negative.");
                }
                // The offset comes from the count of drawn sprites, not from i, so packed entries
                // stay contiguous after a skip. With three sprites and the second hidden, the
                // third goes at offset 7, and the array is trimmed from 21 to 14 doubles.
                int offset = spriteCount++ * 7;
                packed[offset] = propertyNumber(sprite, "x");
                packed[offset + 1] = propertyNumber(sprite, "y");
                packed[offset + 2] = width;
                packed[offset + 3] = height;
                int[] rgb = parseColour(sprite.getProperty("colour"));
                // Channels are scaled to the range 0 to 1, so 255 becomes 1.0 and 51 becomes 0.2.
                packed[offset + 4] = rgb[0] / 255.0;
                packed[offset + 5] = rgb[1] / 255.0;
                packed[offset + 6] = rgb[2] / 255.0;
            }
            packed = Arrays.copyOf(packed, spriteCount * 7);
            double[] packedPlatforms = new double[platforms.size() * 3];
            for (int i = 0; i < platforms.size(); i++) {
                if (!(platforms.get(i) instanceof ZPEList) || ((ZPEList) platforms.get(i)).size() < 3) {
                    throw new ZPERuntimeException("Each platform must be [center_x, top_y, width].");
                }
                ZPEList platform = (ZPEList) platforms.get(i);
                packedPlatforms[i * 3] = number(platform.get(0));
                packedPlatforms[i * 3 + 1] = number(platform.get(1));
                packedPlatforms[i * 3 + 2] = number(platform.get(2));
            }
            // The sprite frame index is truncated to an int. The camera and goal values are passed
            // through unchanged.
            ZPENativeGraphics.drawPlatformerFrame((long) number(args[0]), packedPlatforms,
                    number(state.get(0)), number(state.get(1)), number(args[3]), number(args[4]),
                    number(args[5]), (int) number(args[6]), packed);
            return ZPEBoolean.TRUE();
        }

        @Override
        public String manualHeader() {
            return "Graphics::Platformer::draw_frame ({number} window, {list} platforms, {list} player, {number} camera_y, {number} goal_x, {number} goal_y, {number} sprite_frame, {list} sprites)";
        }

        @Override
        public String manualEntry() {
            return "Draws platforms, the climber, the summit, and visible Sprite objects.";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }
    }

    private static final class touching_sprite extends GraphicsMethod {
        @Override
        public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
            if (!(args[0] instanceof ZPEObject) || !(args[1] instanceof ZPEObject)) {
                throw new ZPERuntimeException("Graphics::Sprite::touching_sprite expects two Sprite objects.");
            }
            ZPEObject spriteA = (ZPEObject) args[0];
            ZPEObject spriteB = (ZPEObject) args[1];
            // A hidden sprite never counts as touching, whatever its position.
            if (!booleanProperty(spriteA, "visible", true) || !booleanProperty(spriteB, "visible", true)) {
                return ZPEBoolean.FALSE();
            }
            return new ZPEBoolean(rectanglesOverlap(
                    propertyNumber(spriteA, "x"), propertyNumber(spriteA, "y"),
                    propertyNumber(spriteA, "width"), propertyNumber(spriteA, "height"),
                    propertyNumber(spriteB, "x"), propertyNumber(spriteB, "y"),
                    propertyNumber(spriteB, "width"), propertyNumber(spriteB, "height")));
        }

        @Override
        public String manualHeader() {
            return "Graphics::Sprite::touching_sprite ({object} sprite_a, {object} sprite_b)";
        }

        @Override
        public String manualEntry() {
            return "Returns true when two visible Sprite objects overlap. Sprite x and y are their centres.";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }
    }

    private static final class run_async extends GraphicsMethod {
        @Override
        public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
            if (!(args[0] instanceof ZPECallable) || !(args[1] instanceof ZPEList)) {
                throw new ZPERuntimeException("Graphics::Async::run expects a function reference and an argument list.");
            }
            ZPECallable callback = (ZPECallable) args[0];
            ZPEList arguments = (ZPEList) args[1];
            // The list elements are copied into an array now, so later additions or removals in
            // the script's list do not change the queued call. The element objects themselves are
            // still shared.
            ZPEType[] copiedArguments = new ZPEType[arguments.size()];
            for (int i = 0; i < arguments.size(); i++) {
                copiedArguments[i] = arguments.get(i);
            }
            // Returns true as soon as the task is queued, not when it completes. The callback runs
            // later on the game-event thread, using the caller's environment.
            GAME_EVENTS.execute(() -> {
                // Any failure, including an Error, is caught and printed to stderr. It never
                // reaches the script that queued the call, and later queued callbacks still run.
                try {
                    callback.invoke(env, copiedArguments);
                } catch (Throwable failure) {
                    System.err.println("Graphics game event failed: " + failure.getMessage());
                }
            });
            return ZPEBoolean.TRUE();
        }

        @Override
        public String manualHeader() {
            return "Graphics::Async::run ({function} callback, {list} arguments)";
        }

        @Override
        public String manualEntry() {
            return "Queues a game callback away from the frame loop. Callbacks run in order on a background game-event thread.";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }
    }

    private static final class touching_rectangles extends GraphicsMethod {
        @Override
        public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
            // Unlike the sprite checks, these dimensions are not validated, and the x and y values
            // are centres.
            double ax = number(args[0]), ay = number(args[1]), aw = number(args[2]), ah = number(args[3]);
            double bx = number(args[4]), by = number(args[5]), bw = number(args[6]), bh = number(args[7]);
            return new ZPEBoolean(rectanglesOverlap(ax, ay, aw, ah, bx, by, bw, bh));
        }

        @Override
        public String manualHeader() {
            return "Graphics::Sprite::touching_rectangles ({number} x_a, {number} y_a, {number} width_a, {number} height_a, {number} x_b, {number} y_b, {number} width_b, {number} height_b)";
        }

        @Override
        public String manualEntry() {
            return "Returns true when two centred rectangles overlap.";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }
    }

    /**
     * Centred rectangles overlap when the distance between centres is less than half the sum of
     * their sizes on both axes. Multiplying the distance by 2 avoids halving. With ax = 0, bx =
     * 0.15 and both widths 0.2, 0.3 < 0.4, so they overlap. With bx = 0.2, 0.4 is not below 0.4,
     * so edges that only touch do not count.
     */
    private static boolean rectanglesOverlap(double ax, double ay, double aw, double ah,
                                             double bx, double by, double bw, double bh) {
        return Math.abs(ax - bx) * 2 < aw + bw && Math.abs(ay - by) * 2 < ah + bh;
    }

    /**
     * A missing property raises an error that names it. A property that is present but not a
     * number goes through number(), so numeric strings are still accepted.
     */
    private static double propertyNumber(ZPEObject object, String name) {
        ZPEType property = object.getProperty(name);
        if (property == null) {
            throw new ZPERuntimeException("Sprite is missing its '" + name + "' property.");
        }
        return number(property);
    }

    /**
     * An absent property gives the default. A property that is present but not a ZPEBoolean always
     * gives false.
     */
    private static boolean booleanProperty(ZPEObject object, String name, boolean defaultValue) {
        ZPEType property = object.getProperty(name);
        return property == null ? defaultValue : property instanceof ZPEBoolean && ((ZPEBoolean) property).getValue();
    }

    /**
     * A missing colour falls back to the built-in default. An optional leading # is removed, and
     * exactly six hex digits are required. For example, "#ff8000" parses to 255, 128 and 0.
     */
    private static int[] parseColour(ZPEType value) {
        String colour = value == null ? "#ffcc33" : value.toString().trim();
        if (colour.startsWith("#")) {
            colour = colour.substring(1);
        }
        if (colour.length() != 6) {
            throw new ZPERuntimeException("Sprite colour must be #RRGGBB.");
        }
        try {
            int rgb = Integer.parseInt(colour, 16);
            return new int[] {(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255};
        } catch (NumberFormatException error) {
            throw new ZPERuntimeException("Sprite colour must be #RRGGBB.");
        }
    }

    private static final class key_down extends GraphicsMethod {
        @Override
        public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
            // The key name is passed through as its string form. Whether the key is held is
            // decided by the native layer.
            return new ZPEBoolean(ZPENativeGraphics.isKeyDown((long) number(args[0]), args[1].toString()));
        }

        @Override
        public String manualHeader() {
            return "key_down ({number} window, {string} key)";
        }

        @Override
        public String manualEntry() {
            return "Returns whether a key is held in the graphics window. Supports WASD and arrow keys.";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }
    }

    private static final class touching_colour extends GraphicsMethod {
        @Override
        public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
            double width = number(args[3]);
            double height = number(args[4]);
            if (width < 0 || height < 0) {
                throw new ZPERuntimeException("Graphics::Collision::touching_colour expects non-negative sprite dimensions.");
            }
            // Accepts #, 0x or 0X prefixes before the six hex digits. The colour reaches the
            // native check as one packed int rather than separate channels.
            String colour = args[6].toString().trim();
            if (colour.startsWith("#")) {
                colour = colour.substring(1);
            }
            if (colour.startsWith("0x") || colour.startsWith("0X")) {
                colour = colour.substring(2);
            }
            if (colour.length() != 6) {
                throw new ZPERuntimeException("Graphics::Collision::touching_colour expects a colour like #29c2a3.");
            }
            try {
                int rgb = Integer.parseInt(colour, 16);
                return new ZPEBoolean(ZPENativeGraphics.touchesColour((long) number(args[0]),
                        number(args[1]), number(args[2]), width, height, number(args[5]), rgb));
            } catch (NumberFormatException error) {
                throw new ZPERuntimeException("Graphics::Collision::touching_colour received an invalid colour.");
            }
        }

        @Override
        public String manualHeader() {
            return "touching_colour ({number} window, {number} x, {number} y, {number} width, {number} height, {number} camera_y, {string} colour)";
        }

        @Override
        public String manualEntry() {
            return "Returns true when any pixel in a normalized sprite rectangle matches the requested #RRGGBB colour in the most recently drawn frame. Coordinates use the graphics world's -1 to 1 range.";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }
    }

    private static final class draw_maze_frame extends GraphicsMethod {
        @Override
        public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
            if (!(args[1] instanceof ZPEList)) {
                throw new ZPERuntimeException("Graphics::draw_maze_frame expects a list of maze rows.");
            }
            ZPEList rows = (ZPEList) args[1];
            int rowCount = rows.size();
            // The column count comes from the first row's string length. Every other row must
            // match it exactly.
            int columnCount = rowCount == 0 ? 0 : rows.get(0).toString().length();
            if (rowCount == 0 || columnCount == 0) {
                throw new ZPERuntimeException("Graphics maze must have at least one row and column.");
            }
            int[] cells = new int[rowCount * columnCount];
            for (int row = 0; row < rowCount; row++) {
                String line = rows.get(row).toString();
                if (line.length() != columnCount) {
                    throw new ZPERuntimeException("All Graphics maze rows must have the same width.");
                }
                for (int column = 0; column < columnCount; column++) {
                    char cell = line.charAt(column);
                    // Cells are stored row by row, with '#' as 1, 'G' as 2 and every other
                    // character as 0. With 3 columns, row 1 column 2 lands at index 5.
                    cells[row * columnCount + column] = cell == '#' ? 1 : cell == 'G' ? 2 : 0;
                }
            }
            // The player's grid coordinates are truncated to ints before drawing.
            ZPENativeGraphics.drawMazeFrame((long) number(args[0]), cells, columnCount, rowCount,
                    (int) number(args[2]), (int) number(args[3]));
            return ZPEBoolean.TRUE();
        }

        @Override
        public String manualHeader() {
            return "draw_maze_frame ({number} window, {list} rows, {number} player_x, {number} player_y)";
        }

        @Override
        public String manualEntry() {
            return "Draws a maze using # for walls and G for the goal, with the player at the given grid cell.";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }
    }

    private static final class close extends GraphicsMethod {
        @Override
        public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
            // Always returns true once the native close returns.
            ZPENativeGraphics.close((long) number(args[0]));
            return ZPEBoolean.TRUE();
        }

        @Override
        public String manualHeader() {
            return "close ({number} window)";
        }

        @Override
        public String manualEntry() {
            return "Closes a graphics window.";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }
    }

    /**
     * Numbers are read directly. Any other value is parsed from its string form, so "2.5" gives
     * 2.5, and a value that does not parse becomes a script error that includes the value.
     */
    private static double number(ZPEType value) {
        if (value instanceof ZPENumber) {
            return ((ZPENumber) value).doubleValue();
        }
        try {
            return Double.parseDouble(value.toString());
        } catch (NumberFormatException error) {
            throw new ZPERuntimeException("Graphics expected a number but received " + value + ".");
        }
    }
}
