<?xml version="1.0" encoding="utf-8"?>
<!-- A small manifest merger for the build: the app's manifest, with the library's permissions and
     components added and ${applicationId} made the app's package. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:android="http://schemas.android.com/apk/res/android">
    <xsl:param name="library"/>
    <xsl:variable name="lib" select="document($library)/manifest"/>
    <xsl:variable name="pkg" select="/manifest/@package"/>

    <xsl:template match="@*|node()">
        <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
    </xsl:template>

    <xsl:template match="/manifest/application">
        <xsl:copy-of select="$lib/uses-permission"/>
        <xsl:copy>
            <xsl:apply-templates select="@*|node()"/>
            <xsl:apply-templates select="$lib/application/*"/>
        </xsl:copy>
    </xsl:template>

    <xsl:template match="@*[contains(., '${applicationId}')]">
        <xsl:attribute name="{name()}" namespace="{namespace-uri()}">
            <xsl:value-of select="concat(substring-before(., '${applicationId}'), $pkg, substring-after(., '${applicationId}'))"/>
        </xsl:attribute>
    </xsl:template>
</xsl:stylesheet>
