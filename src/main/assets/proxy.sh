#!/system/bin/sh
# proxy.sh start <http|socks4|socks5> <host> <port> [<user> <password>] | stop
# Runs the bundled redsocks on 127.0.0.1:8123, the port ProxyService redirects TCP to.
DIR=/data/data/com.jalratec.proxymanager

case "$1" in
start)
    type=$2
    [ "$type" = http ] && type=http-connect
    {
        echo "base { log_debug = off; log_info = off; daemon = on; redirector = iptables; }"
        echo "redsocks { local_ip = 127.0.0.1; local_port = 8123; ip = $3; port = $4; type = $type;"
        [ -n "$5" ] && echo "    login = \"$5\"; password = \"$6\";"
        echo "}"
    } > $DIR/redsocks.conf
    $DIR/redsocks -p $DIR/redsocks.pid -c $DIR/redsocks.conf
    ;;
stop)
    kill -9 `cat $DIR/redsocks.pid`
    rm -f $DIR/redsocks.pid
    ;;
esac
