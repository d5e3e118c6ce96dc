#!/bin/bash
# Does what the Android build would, for Maven in generate-sources: unpacks the libraries' AARs
# (copied to target/aar), makes R and the resource apk with Debian's aapt, tells Robolectric where
# they are, and makes the hosts file and key stores that point the device server's domains at the
# stand-in in stubs/.
set -e
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/generated-sources/r
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/stub

RES=()
for aar in $T/aar/*.aar; do
	d=${aar%.aar}
	rm -rf $d
	unzip -qo $aar -d $d
	# Robolectric's own AARs belong to the tests only.
	case $aar in
		*/monitor-*|*/espresso-idling-resource-*) classes=$T/test-classes ;;
		*) classes=$T/classes ;;
	esac
	for jar in $d/classes.jar $d/libs/*.jar; do
		[ -f $jar ] && unzip -qo $jar -d $classes
	done
	[ -d $d/res ] || continue
	# aapt v1 does not read these newer forms.
	find $d/res -name '*.xml' -exec sed -i -E \
		-e 's#<id name=#<item type="id" name=#g' \
		-e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
	find $d/res -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
	RES+=(-S $d/res)
done

# Every package whose R the libraries' code reads gets one, with the same ids as the app's.
PACKAGES=$(for jar in $T/aar/*/classes.jar; do unzip -p $jar | grep -aoE '[a-z][a-z0-9_/]+/R\$[a-z]+'; done \
	| sed 's#/R\$.*##' | grep -v '^android$' | sort -u | tr / . | paste -sd:)

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
	-I $FRAMEWORK -S src/main/res "${RES[@]}" -A src/main/assets \
	--extra-packages $PACKAGES -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=cz.norberio
EOF

DOMAINS="norberio.cz tmep.eu datlog.cz datlog.eu"
echo "127.0.0.1 localhost $DOMAINS" > $T/stub/hosts
if [ ! -f $T/stub/trust.jks ]; then
	keytool -genkeypair -keystore $T/stub/server.jks -storepass changeit -alias stub -keyalg RSA \
		-dname CN=norberio.cz -validity 3650 -ext SAN=$(echo $DOMAINS | sed 's/^/dns:/; s/ /,dns:/g')
	keytool -exportcert -keystore $T/stub/server.jks -storepass changeit -alias stub -file $T/stub/stub.cer
	keytool -importcert -noprompt -keystore $T/stub/trust.jks -storepass changeit -alias stub \
		-file $T/stub/stub.cer
fi
