#!/bin/sh
# Stand-in for the alarm server, which can't be had: reads the POST body "UID=<uid>" and
# answers the number stored for that UID in stubs/alarms, or eleven zeros when none is stored.
read -r body
number=$(awk -v uid="${body#UID=}" '$1 == uid { print $2; exit }' ../alarms)
printf 'Content-Type: text/plain\r\n\r\n%s\n' "${number:-00000000000}"
