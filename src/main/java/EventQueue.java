public class EventQueue {
   private static final int emptySlot = -3;
   private static final int waitSlot = -2;
   private static final int readySlot = -1;
   private static final int doneSlot = 0;
   private static GameCanvas2 game;
   // row 0 holds the task index, row 1 the slot state or remaining wait ticks
   private static int[][] slots;
   private static int scanIndex;
   private static short nextTask;
   private static int loopIndex;
   private static int count;
   private static EntityBase[] tasks;

   /**
    * All state is static, so constructing resets the queue to 100 tasks and 10 slots.
    */
   public EventQueue(GameCanvas2 canvas) {
      game = canvas;
      tasks = new EntityBase[100];
      count = 0;
      slots = new int[2][10];
      clearSlots();
   }

   public static void reset() {
      for(int i = 0; i < 100; ++i) {
         tasks[i] = null;
      }

      clearSlots();
      count = 0;
   }

   /**
    * There is no bound check, so a 101st add before reset throws. A task waiting on event 0 is
    * queued at once; the tasks added before it are not queued again.
    */
   public static void add(EntityBase task) {
      tasks[count++] = task;
      if (task.matchId == 0) {
         wakeWaiters(0, count - 1);
      }

   }

   public static void clearSlots() {
      for(int i = 0; i < 10; ++i) {
         slots[0][i] = emptySlot;
         slots[1][i] = emptySlot;
      }

   }

   public static void tick() {
      for(int i = 0; i < 10; ++i) {
         // Slots woken last tick become ready now. Slots woken during this tick's pass stay at -2
         // and are skipped until the next tick.
         if (slots[1][i] == waitSlot) {
            slots[1][i] = readySlot;
         }
      }

      for(loopIndex = 0; loopIndex < 10; ++loopIndex) {
         if (slots[1][loopIndex] != emptySlot && slots[1][loopIndex] != waitSlot) {
            if (slots[1][loopIndex] > 0) {
               --slots[1][loopIndex];
            } else if (slots[1][loopIndex] == readySlot && game.hasEventFlag(tasks[slots[0][loopIndex]].flags, 0)) {
               game.runAction(tasks[slots[0][loopIndex]], game.resolveTarget(tasks[slots[0][loopIndex]], -1, -1), -1);
               // runAction may call setWait, which writes this slot through loopIndex; otherwise
               // the slot is done.
               if (slots[1][loopIndex] == readySlot) {
                  slots[1][loopIndex] = doneSlot;
               }
            }

            if (slots[1][loopIndex] == doneSlot) {
               nextTask = tasks[slots[0][loopIndex]].targetId;
               // Freed before waking, so the next task can reuse this slot.
               clearSlot(loopIndex);
               if (nextTask > -1) {
                  wakeWaiters(nextTask, 0);
               }
            }
         }
      }

   }

   /**
    * Only meaningful during tick. setWait(3) counts down 3, 2, 1, 0 and finishes on the third tick
    * after.
    */
   public static void setWait(int ticks) {
      slots[1][loopIndex] = ticks;
   }

   public static void wake(int event) {
      if (event > -1) {
         wakeWaiters(event, 0);
      }

   }

   private static void clearSlot(int slot) {
      slots[0][slot] = emptySlot;
      slots[1][slot] = emptySlot;
   }

   // Queues every task from index first onward that waits on event.
   private static void wakeWaiters(int event, int first) {
      for(int i = first; i < count; ++i) {
         // Tasks with action -1 are never queued. A free slot must exist, so at most 10 tasks
         // can be queued at once.
         if (tasks[i].matchId == event && tasks[i].action != -1) {
            // find the first free slot
            for(scanIndex = 0; slots[1][scanIndex] != emptySlot; ++scanIndex) {
            }

            slots[0][scanIndex] = i;
            slots[1][scanIndex] = waitSlot;
         }
      }

   }
}
