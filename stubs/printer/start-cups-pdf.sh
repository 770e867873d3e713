#!/bin/bash
# Stand-in for the practice's printer (a device): a CUPS print server on this machine with Debian's
# PDF printer (packages cups and printer-driver-cups-pdf, plus cups-bsd for the lpr command Java's
# print services spool through). It installs them when missing, starts cupsd,
# and adds the queue "PDF" as the default printer, so every print job of the program (Java's print
# services see CUPS) leaves a PDF file instead of paper: in ~/PDF of the user who printed
# (/root/PDF when run as root; cups-pdf's "Out ${HOME}/PDF" in /etc/cups/cups-pdf.conf).
# Needs root (apt-get, cupsd). Usage: stubs/printer/start-cups-pdf.sh        (stop: stubs/printer/start-cups-pdf.sh stop)
set -e

if [ "$1" = "stop" ]; then
    pid=$(cat /run/cups/cupsd.pid 2>/dev/null || true)
    [ -n "$pid" ] && kill "$pid" && echo "cupsd ($pid) stopped"
    exit 0
fi

if ! command -v cupsd >/dev/null || ! command -v lpr >/dev/null || [ ! -x /usr/lib/cups/backend/cups-pdf ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q cups printer-driver-cups-pdf cups-bsd
fi

if ! lpstat -r 2>/dev/null | grep -q "is running"; then
    mkdir -p /run/cups
    cupsd                                   # forks into the background, writes /run/cups/cupsd.pid
    for i in $(seq 1 50); do
        lpstat -r 2>/dev/null | grep -q "is running" && break
        sleep 0.2
    done
fi
lpstat -r

if ! lpstat -p PDF >/dev/null 2>&1; then
    lpadmin -p PDF -E -v cups-pdf:/ -P /usr/share/ppd/cups-pdf/CUPS-PDF_opt.ppd
fi
lpadmin -d PDF
cupsenable PDF
cupsaccept PDF
lpstat -d -p PDF
echo "PDF files of print jobs go to: $(eval echo "$(awk '$1 == "Out" {print $2}' /etc/cups/cups-pdf.conf)")"
