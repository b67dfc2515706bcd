// Moved from src/main/java/app/ui/ProgressBroadcastReceiver.java: the default mode, a minified library
// receiver target (androidx.recyclerview.widget.g0_2, defined nowhere) whose o() it calls; the app
// creates modes 0, 1 and 2 only.
            default:
                androidx.recyclerview.widget.g0_2 receiverTarget = (androidx.recyclerview.widget.g0_2) this.target;
                receiverTarget.o();
                return;
