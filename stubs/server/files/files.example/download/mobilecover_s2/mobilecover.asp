<?xml version="1.0" encoding="UTF-8"?>
<mobilecover>
  <version>1</version>
  <theme>
    <id>t01</id>
    <name>Basic (Glossy)</name>
    <path>basic</path>
    <size>0.1</size>
    <version>1</version>
    <hot>N</hot>
    <desc>One photo over the whole case</desc>
    <case_type>m_case</case_type>
  </theme>
</mobilecover>
