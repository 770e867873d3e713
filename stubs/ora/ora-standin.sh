#!/bin/bash
# Stand-in for the ORA tonometer (Ocular Response Analyzer), a device on a serial port: when its PRINT key
# is pressed it sends a measurement report, one line per eye, columns split by two or more spaces, the
# message ended by EOT (0x04). Written from its readers in this project (SerialComsView, ClinicalAnterior).
# The port is a pseudo-terminal made by socat (Debian package socat); workdir/ora.ini names it.
#
#   stubs/ora/ora-standin.sh start   make the port ($ORA_DIR/ttyORA, default /tmp/ora-standin) and serve it
#                                    (stays in the foreground; stop it with Ctrl+C or by ending that process)
#   stubs/ora/ora-standin.sh print   "press PRINT": the device sends one report
#
# In the program: Clinical exam, "Read ORA", then "print" here, then OK in the dialog.
DIR=${ORA_DIR:-/tmp/ora-standin}
case "$1" in
  start)
    mkdir -p "$DIR"
    [ -p "$DIR/print" ] || mkfifo "$DIR/print"
    # socat joins the pseudo-terminal to this script's "device" loop (its stdin/stdout)
    exec socat pty,raw,echo=0,link="$DIR/ttyORA" EXEC:"$0 device",pty,raw,echo=0
    ;;
  device)
    # the device: each line written to the print pipe is one press of PRINT; it ends with socat
    exec 3<>"$DIR/print"
    while kill -0 "$PPID" 2>/dev/null; do
      read -t 1 press <&3 || continue
      n=$(( $(date +%s) % 7 ))
      printf 'Ocular Response Analyzer\r\n'
      printf '%s  %s\r\n' "$(date +%m/%d/%Y)" "$(date '+%I:%M %p')"
      printf 'Eye  IOPcc  CH  IOPg  WS\r\n'
      printf '(R)  1%d.%d  10.%d  1%d.%d  7.%d\r\n' $((5 + n % 3)) $n $n $((4 + n % 3)) $((9 - n)) $n
      printf '(L)  1%d.%d  9.%d  1%d.%d  6.%d\r\n' $((6 - n % 2)) $((9 - n)) $n $((5 - n % 2)) $n $((8 - n))
      printf '\004'
    done
    ;;
  print)
    [ -p "$DIR/print" ] && [ -e "$DIR/ttyORA" ] || { echo "the stand-in is not running (start it first)" >&2; exit 1; }
    echo PRINT > "$DIR/print"
    ;;
  *)
    echo "usage: $0 start|print" >&2; exit 2
    ;;
esac
